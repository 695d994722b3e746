/*
 * Base for changes that concern one attribute of a type. It adds a fixed attribute name to the
 * type code held by TypeSystemChange.
 */
package com.calvitro.kernel.typesystem.comparator;

public abstract class TypeSystemAttributeChange extends TypeSystemChange
{

	private final String attributeName;

	public TypeSystemAttributeChange(final String typeCode, final String attributeName)
	{
		super(typeCode);
		this.attributeName = attributeName;
	}

	public String getAttributeName()
	{
		return this.attributeName;
	}

	@Override
	public String toString()
	{
		// Each attribute change shown here overrides this, and this version keeps the base label
		// TypeSystemChange.
		return "TypeSystemChange [typeCode=" + this.getTypeCode() + ", attributeName=" + this.attributeName + "]";
	}

}
