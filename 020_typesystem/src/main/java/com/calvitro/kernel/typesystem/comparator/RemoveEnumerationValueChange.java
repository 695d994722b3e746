/*
 * Records a value code that the older version of an enumeration had and the newer one lacks,
 * together with the enumeration's type code.
 */
package com.calvitro.kernel.typesystem.comparator;

public class RemoveEnumerationValueChange extends TypeSystemChange
{

	private final String value;

	public RemoveEnumerationValueChange(final String typeCode, final String constant)
	{
		super(typeCode);
		this.value = constant;
	}

	public String getValue()
	{
		return this.value;
	}

	@Override
	public String getDescription()
	{
		// For type Color and value RED this yields "Enumeration value removed: Color.RED".
		return "Enumeration value removed: " + this.getTypeCode() + "." + this.value;
	}

	@Override
	public String toString()
	{
		// The label printed here is RemoveEnumerationConstantChange, not the class name.
		return "RemoveEnumerationConstantChange [typeCode=" + this.getTypeCode() + ", value=" + this.value + "]";
	}

}
