/*
 * Change for an enumeration type code found only in the older type system. It carries only that
 * code for its description and toString.
 */
package com.calvitro.kernel.typesystem.comparator;

public class RemoveEnumerationChange extends TypeSystemChange
{

	public RemoveEnumerationChange(final String typeCode)
	{
		super(typeCode);
	}

	@Override
	public String getDescription()
	{
		return "Enumeration removed: " + this.getTypeCode();
	}

	@Override
	public String toString()
	{
		return "RemoveEnumerationChange [typeCode=" + this.getTypeCode() + "]";
	}


}
