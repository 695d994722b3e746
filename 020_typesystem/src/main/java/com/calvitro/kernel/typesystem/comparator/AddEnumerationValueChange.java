/*
 * Records a value code that the newer version of an enumeration has and the older one lacks,
 * together with the enumeration's type code.
 */
package com.calvitro.kernel.typesystem.comparator;

public class AddEnumerationValueChange extends TypeSystemChange
{

	private final String value;

	public AddEnumerationValueChange(final String typeCode, final String value)
	{
		super(typeCode);
		this.value = value;
	}

	public String getValue()
	{
		return this.value;
	}

	@Override
	public String getDescription()
	{
		// For type Color and value RED this yields "Enumeration value added: Color.RED".
		return String.format("Enumeration value added: %s.%s", this.getTypeCode(), this.value);
	}

	@Override
	public String toString()
	{
		return String.format("AddEnumerationConstantChange [typeCode=%s, value=%s]", this.getTypeCode(), this.value);
	}

}
