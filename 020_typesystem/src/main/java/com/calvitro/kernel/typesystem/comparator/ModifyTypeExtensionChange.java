package com.calvitro.kernel.typesystem.comparator;

/**
 * The extension of the type has changed
 */
public class ModifyTypeExtensionChange extends TypeSystemChange
{
	/**
	 * @param typeCode the type code of the type
	 */
	public ModifyTypeExtensionChange(final String typeCode)
	{
		super(typeCode);
	}

	@Override
	public String getDescription()
	{
		return "Type extension has changed: " + this.getTypeCode();
	}

	@Override
	public String toString()
	{
		return "ModifyTypeExtensionChange [" + "typeCode=" + this.getTypeCode() + "]";
	}

}
