/*
 * Change reported by AttributeComparer when an attribute kept under the same name has a different
 * persistence name in the newer version. For Order.total, the description reads "Attribute
 * persistence modified: Order.total".
 */
package com.calvitro.kernel.typesystem.comparator;

public class ModifyAttributeDeploymentChange extends TypeSystemAttributeChange
{
	public ModifyAttributeDeploymentChange(final String typeCode, final String attributeName)
	{
		super(typeCode, attributeName);
	}

	@Override
	public String getDescription()
	{
		return "Attribute persistence modified: " + this.getTypeCode() + "." + this.getAttributeName();
	}

	@Override
	public String toString()
	{
		return "ModifyAttributeDeploymentChange [" + "typeCode=" + this.getTypeCode() + ", attributeName="
				+ this.getAttributeName() + "]";
	}

}
