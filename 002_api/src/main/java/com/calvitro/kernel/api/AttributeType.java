/*
 * Typed handle for a named attribute of a managed object. Its type parameters only serve
 * compile-time checks, and at runtime it holds nothing but the name.
 */
package com.calvitro.kernel.api;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
@Immutable
public class AttributeType<MANAGED extends ManagedObject, ATTRIBUTE>
{
	private final String attribute;

	public AttributeType(final String attribute)
	{
		this.attribute = attribute;
	}

	public String name()
	{
		return attribute;
	}

	@Override
	public String toString()
	{
		return "AttributeType{" +
				"attribute='" + attribute + '\'' +
				'}';
	}
}
