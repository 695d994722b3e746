/*
 * Holds one owner id with the ids of its counterparts in a many-to-many relation, plus an owning
 * attribute name that stays null until set.
 */
package com.calvitro.kernel.persistence.exporting;

import com.google.common.collect.ImmutableList;
import com.calvitro.kernel.api.HybrisId;

import java.util.Collection;

public class ManyToManyRelationData
{

	private final HybrisId ownerId;
	private final Collection<HybrisId> counterPartIds;
	private String owningAttributeName;

	public ManyToManyRelationData(final HybrisId ownerId, final Collection<HybrisId> counterPartIds)
	{
		this.ownerId = ownerId;
		// An immutable copy, so later changes to the argument do not show here; a null element
		// makes the copy throw.
		this.counterPartIds = ImmutableList.copyOf(counterPartIds);
	}

	public HybrisId getOwnerId()
	{
		return ownerId;
	}

	public Collection<HybrisId> getCounterPartIds()
	{
		return counterPartIds;
	}

	public String getOwningAttributeName()
	{
		return owningAttributeName;
	}

	public void setOwningAttributeName(final String owningAttributeName)
	{
		this.owningAttributeName = owningAttributeName;
	}

}
