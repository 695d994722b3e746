/*
 * Holds the owner id, attribute name and element values of one collection attribute.
 */
package com.calvitro.kernel.persistence.exporting;

import com.calvitro.kernel.api.HybrisId;

import java.util.Collection;
import java.util.LinkedList;

public class CollectionData{
	
	private final HybrisId ownerId;
	private final Collection<Object> values;
	private final String attributeName;
	
	public CollectionData(final HybrisId ownerId, final String attributeName)
	{
		this.ownerId = ownerId;
		this.attributeName = attributeName;
		// Starts with an empty mutable list, so callers can add elements through getValues.
		this.values = new LinkedList<>();
	}
	
	public CollectionData(final HybrisId ownerId, final String attributeName, final Collection<Object> values)
	{
		this.ownerId = ownerId;
		this.attributeName = attributeName;
		// Keeps the given collection itself, not a copy.
		this.values = values;
	}
	
	public HybrisId getOwnerId(){
		return ownerId;
	}
	
	public Collection<Object> getValues(){
		return values;
	}
	
	public String getAttributeName()
	{
		return attributeName;
	}
	
	
}
