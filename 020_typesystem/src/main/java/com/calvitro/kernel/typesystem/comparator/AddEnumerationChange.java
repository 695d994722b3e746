/*
 * Change for an enumeration type code that exists only in the newer type system. It carries just
 * that code, which both description and toString format.
 */
package com.calvitro.kernel.typesystem.comparator;

public class AddEnumerationChange extends TypeSystemChange
{

	public AddEnumerationChange(final String typeCode)
	{
		super(typeCode);
	}

	@Override
	public String getDescription()
	{
		return "Enumeration added: " + this.getTypeCode();
	}

	@Override
	public String toString()
	{
		return String.format("AddEnumerationChange [typeCode=%s]", this.getTypeCode());
	}


}
