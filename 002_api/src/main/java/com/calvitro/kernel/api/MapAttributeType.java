package com.calvitro.kernel.api;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Represents an typesafe attribute of a ManagedObject that is a Map
 *
 * @param <MANAGED> ManagedObject
 * @param <KEY> Key
 * @param <VALUE> Value
 */
@ThreadSafe
@Immutable
public class MapAttributeType<MANAGED extends ManagedObject, KEY, VALUE>
{

	private final String attribute;

	/**
	 * Creates a new instance of the attribute type given the Attribute name.
	 *
	 * @param attribute Attribute name
	 */
	public MapAttributeType(final String attribute)
	{
		// Holds only the name; MapRestrictions appends ":key" or ":value" to it to address the
		// keys or values of the map.
		this.attribute = attribute;
	}

	/**
	 * Returns the attribute name. Can be used as the index value in a {@link CriteriaExpression}.
	 *
	 * @return attribute name
	 */
	public String name()
	{
		return attribute;
	}

}
