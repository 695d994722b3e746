/*
 * Carries one attribute to be written: its name, declared class, value and target database column.
 * The value is the only mutable field, so the update setter can replace a version value with the
 * incremented one before the statement is built. Name, class and column stay fixed.
 */
package com.calvitro.kernel.engine.jdbc.util;

public class AttributeValueColumnHolder
{
	private final String attributeName;
	private final Class<?> declaredAttributeClass;
	private Object attributeValue;
	private final String dbColumnName;

	public AttributeValueColumnHolder(final String attributeName, final Class<?> declaredAttributeClass, final Object attributeValue,
			final String dbColumnName)
	{
		this.attributeName = attributeName;
		this.declaredAttributeClass = declaredAttributeClass;
		this.attributeValue = attributeValue;
		this.dbColumnName = dbColumnName;
	}

	public Class<?> getDeclaredAttributeClass()
	{
		return declaredAttributeClass;
	}

	public Object getAttributeValue()
	{
		return attributeValue;
	}

	/**
	 * The update setter calls this to swap in the next version number; any holder of the same
	 * reference then sees the new value.
	 */
	public void setAttributeValue(final Object attributeValue)
	{
		this.attributeValue = attributeValue;
	}

	public String getDbColumnName()
	{
		return dbColumnName;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("AttributeValueColumnHolder [attributeName=").append(attributeName).append(", ")
				.append("declaredAttributeClass=").append(declaredAttributeClass).append(", attributeValue=").append(attributeValue)
				.append(", ").append("dbColumnName=").append(dbColumnName).append("]").toString();
	}

}
