/*
 * Groups into one change every trait that a type gained between versions.
 */
package com.calvitro.kernel.typesystem.comparator;

import java.util.Collection;

public class AddTraitsChange extends AbstractTraitsChange
{

	public AddTraitsChange(final String typeCode, final Collection<String> addedTraits)
	{
		super(typeCode, addedTraits);
	}

	@Override
	public String getDescription()
	{
		// The trait list is printed with the collection's own toString, so the exact text depends
		// on the collection type passed in.
		return "Traits added for: " + this.getTypeCode() + " - " + this.getTraits().toString();
	}

	@Override
	public String toString()
	{
		// Only the traits are printed here; the type code appears only in getDescription.
		return String.format("AddTraitsChange{traits=%s}", this.getTraits());
	}

}
