/*
 * Name-only handle for a collection-valued attribute; the element type parameter lets callers
 * type-check the values passed with it.
 */
package com.calvitro.kernel.api;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
@Immutable
public class CollectionAttributeType<MANAGED extends ManagedObject, ELEMENT>
{
	private final String attribute;

	public CollectionAttributeType(final String attribute)
	{
		this.attribute = attribute;
	}

	public String name()
	{
		return attribute;
	}
}
