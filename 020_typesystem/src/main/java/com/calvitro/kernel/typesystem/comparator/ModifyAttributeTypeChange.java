/*
 * Change reported by AttributeComparer when an attribute's full class name differs between
 * versions. It stores the newer enclosing type code and the attribute name, and only formats them.
 */
package com.calvitro.kernel.typesystem.comparator;

public class ModifyAttributeTypeChange extends TypeSystemAttributeChange
{
	public ModifyAttributeTypeChange(final String typeCode, final String attributeName)
	{
		super(typeCode, attributeName);
	}

	@Override
	public String getDescription()
	{
		return "Attribute type modified: " + this.getTypeCode() + "." + this.getAttributeName();
	}

	@Override
	public String toString()
	{
		return "ModifyAttributeTypeChange [" + "typeCode=" + this.getTypeCode() + ", attributeName=" + this.getAttributeName()
				+ "]";
	}

}
