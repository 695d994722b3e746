/*
 * Records an attribute name that is declared only in the newer version of a type. For type Order
 * and attribute total, the description reads "Attribute added: Order.total".
 */
package com.calvitro.kernel.typesystem.comparator;

public class AddAttributeChange extends TypeSystemAttributeChange
{
	public AddAttributeChange(final String typeCode, final String attributeName)
	{
		super(typeCode, attributeName);
	}

	@Override
	public String getDescription()
	{
		return "Attribute added: " + this.getTypeCode() + "." + this.getAttributeName();
	}

	@Override
	public String toString()
	{
		return "AddAttributeChange [" + "typeCode=" + this.getTypeCode() + ", attributeName=" + this.getAttributeName() + "]";
	}

}
