package com.calvitro.kernel.typesystem.comparator;

/**
 * The persistence of the type has been modified
 */
public class ModifyTypeDeploymentChange extends TypeSystemChange
{
	/**
	 * @param typeCode the type code of the type
	 */
	public ModifyTypeDeploymentChange(final String typeCode)
	{
		// Created when the type's persistence names differ. Two null names count as equal and give
		// no change.
		super(typeCode);
	}

	@Override
	public String getDescription()
	{
		return "Type deployment has changed: " + this.getTypeCode();
	}

	@Override
	public String toString()
	{
		return "ModifyTypeDeploymentChange [" + "typeCode=" + this.getTypeCode() + "]";
	}

}
