/*
 * Root of the change records here. It holds the affected type code, which cannot change after
 * construction, and requires each subclass to supply a readable description.
 */
package com.calvitro.kernel.typesystem.comparator;

public abstract class TypeSystemChange
{

	private final String typeCode;

	public TypeSystemChange(final String typeCode)
	{
		this.typeCode = typeCode;
	}

	public String getTypeCode()
	{
		return this.typeCode;
	}

	public abstract String getDescription();

	@Override
	public String toString()
	{
		return "TypeSystemChange [typeCode=" + this.typeCode + "]";
	}

}
