/*
 * Holder of an attribute name, its declared class and a value, with no database column, unlike
 * AttributeValueColumnHolder. All three fields are final and set only in the constructor, so the
 * references cannot be reassigned. toString renders each field in a bracketed form.
 */
package com.calvitro.kernel.engine.jdbc.util;

public class LocalizedAttributeValueColumnHolder
{
	private final String attributeName;
	private final Class<?> declaredAttributeClass;
	private final Object attributeValue;

	public LocalizedAttributeValueColumnHolder(final String attributeName, final Class<?> declaredAttributeClass,
			final Object attributeValue)
	{
		this.attributeName = attributeName;
		this.declaredAttributeClass = declaredAttributeClass;
		this.attributeValue = attributeValue;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public Class<?> getDeclaredAttributeClass()
	{
		return declaredAttributeClass;
	}

	public Object getAttributeValue()
	{
		return attributeValue;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("LocalizedAttributeValueColumnHolder [attributeName=").append(attributeName).append(", ")
				.append("declaredAttributeClass=").append(declaredAttributeClass).append(", attributeValue=").append(attributeValue)
				.append("]").toString();
	}
}
