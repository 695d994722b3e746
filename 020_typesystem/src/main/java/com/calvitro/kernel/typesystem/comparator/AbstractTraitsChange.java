/*
 * Base for changes that carry a set of traits: it keeps the type code through the superclass and
 * returns the traits collection exactly as it was passed in.
 */
package com.calvitro.kernel.typesystem.comparator;

import java.util.Collection;

public abstract class AbstractTraitsChange extends TypeSystemChange
{

	private Collection<String> traits;

	public AbstractTraitsChange(final String typeCode, final Collection<String> traits)
	{
		super(typeCode);
		this.traits = traits;
	}

	public Collection<String> getTraits()
	{
		return traits;
	}

}
