package com.calvitro.kernel.typesystem.comparator;

/**
 * The type has been removed
 */
public class RemoveTypeChange extends TypeSystemChange
{

	/**
	 * @param typeCode the type code of the previous version
	 */
	public RemoveTypeChange(final String typeCode)
	{
		super(typeCode);
	}

	@Override
	public String getDescription()
	{
		// Created for codes that have no managed object type in the actual system.
		return "Type removed: " + this.getTypeCode();
	}

	@Override
	public String toString()
	{
		return "RemoveTypeChange [typeCode=" + this.getTypeCode() + "]";
	}

}
