/*
 * Holds the key and value type names of a map attribute for EntityAttributeContext. Both stay null
 * until set.
 */
package com.calvitro.kernel.codegenerator.context;

public class MapAttributeTypeContext
{
	/**
	 * Set separately from the value type, so one can be filled while the other stays null.
	 */
	private String nonPrimitiveKeyType;
	private String nonPrimitiveValueType;

	public String getNonPrimitiveKeyType()
	{
		return nonPrimitiveKeyType;
	}

	public void setNonPrimitiveKeyType(final String nonPrimitiveKeyType)
	{
		this.nonPrimitiveKeyType = nonPrimitiveKeyType;
	}

	public String getNonPrimitiveValueType()
	{
		return nonPrimitiveValueType;
	}

	public void setNonPrimitiveValueType(final String nonPrimitiveValueType)
	{
		this.nonPrimitiveValueType = nonPrimitiveValueType;
	}

}
