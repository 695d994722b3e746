/*
 * Groups into one change every trait that a type lost between versions.
 */
package com.calvitro.kernel.typesystem.comparator;

import java.util.Collection;

public class RemoveTraitsChange extends AbstractTraitsChange
{

	public RemoveTraitsChange(final String typeCode, final Collection<String> removedTraits)
	{
		super(typeCode, removedTraits);
	}

	@Override
	public String getDescription()
	{
		// For type Order and traits [a], this reads "Traits removed for: Order - [a]".
		return "Traits removed for: " + this.getTypeCode() + " - " + this.getTraits().toString();
	}

	@Override
	public String toString()
	{
		// Only the traits are printed here, unlike getDescription, which also includes the type
		// code.
		return String.format("RemoveTraitsChange{traits=%s}", this.getTraits());
	}

}
