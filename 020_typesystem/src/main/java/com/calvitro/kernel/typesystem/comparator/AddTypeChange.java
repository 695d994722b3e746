/*
 * Change for a managed object type code that exists only in the newer type system, carrying just
 * that code.
 */
package com.calvitro.kernel.typesystem.comparator;

public class AddTypeChange extends TypeSystemChange
{

	public AddTypeChange(final String typeCode)
	{
		super(typeCode);
	}

	@Override
	public String getDescription()
	{
		return String.format("Type added: %s", this.getTypeCode());
	}

	@Override
	public String toString()
	{
		return "AddTypeChange [typeCode=" + this.getTypeCode() + "]";
	}

}
