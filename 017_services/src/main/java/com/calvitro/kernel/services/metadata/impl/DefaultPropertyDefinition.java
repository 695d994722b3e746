/*
 * Immutable value holding a property's parent type code, name, type and localized flag; its
 * identity is the parent type code and name only.
 */
package com.calvitro.kernel.services.metadata.impl;

import com.calvitro.kernel.api.PropertyDefinition;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DefaultPropertyDefinition implements PropertyDefinition
{

	private final String parentTypeCode;
	private final String name;
	private final Class<?> type;
	private final boolean localized;

	public DefaultPropertyDefinition(final String parentTypeCode, final String name, final Class<?> type, final boolean localized)
	{
		this.parentTypeCode = parentTypeCode;
		this.name = name;
		this.type = type;
		this.localized = localized;
	}

	@Override
	public String getParentTypeCode()
	{
		return parentTypeCode;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Class<?> getType()
	{
		return type;
	}

	@Override
	public boolean isLocalized()
	{
		return localized;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof DefaultPropertyDefinition))
		{
			return false;
		}

		final DefaultPropertyDefinition other = (DefaultPropertyDefinition) obj;

		// Type and localized are ignored, so two definitions of one property with different types
		// are equal, which is how set lookups detect repeats.
		return new EqualsBuilder().append(parentTypeCode, other.getParentTypeCode()).append(name, other.getName()).isEquals();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, which keeps HashSet and contains
		// lookups consistent.
		return new HashCodeBuilder(11, 33).append(parentTypeCode).append(name).hashCode();
	}

}
