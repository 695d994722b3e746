package com.calvitro.kernel.api;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Represents an attribute of a ManagedObject that is localized.
 *
 * @param <MANAGED>
 *           ManagedObject
 * @param <ATTRIBUTE>
 *           Attribute
 */
@ThreadSafe
@Immutable
public class LocalizedAttributeType<MANAGED extends ManagedObject, ATTRIBUTE>
{

	private final String attribute;

	/**
	 * Creates a new instance of the attribute type given the Attribute name.
	 *
	 * @param attribute
	 *           Attribute name
	 */
	public LocalizedAttributeType(final String attribute)
	{
		// Stored unchecked, so a null name is kept and returned as is.
		this.attribute = attribute;
	}

	/**
	 * Returns the attribute name.
	 *
	 * @return attribute name
	 */
	public String getAttribute()
	{
		return attribute;
	}

	/**
	 * Returns the attribute name. Can be used as the index value in a Query.
	 *
	 * @return attribute name
	 */
	public String name()
	{
		// Same field as getAttribute(); the locale is not part of this type and is supplied per
		// restriction.
		return attribute;
	}

}
