/*
 * Change for an attribute name declared in the older version of a type but not in the newer one.
 * ManagedObjectTypeComparer creates it with the newer type's code.
 */
package com.calvitro.kernel.typesystem.comparator;

public class RemoveAttributeChange extends TypeSystemAttributeChange
{

	public RemoveAttributeChange(final String typeCode, final String attributeName)
	{
		super(typeCode, attributeName);
	}

	@Override
	public String getDescription()
	{
		return "Attribute removed: " + this.getTypeCode() + "." + this.getAttributeName();
	}

	@Override
	public String toString()
	{
		return "RemoveAttributeChange [" + "typeCode=" + this.getTypeCode() + ", attributeName=" + this.getAttributeName() + "]";
	}
}
