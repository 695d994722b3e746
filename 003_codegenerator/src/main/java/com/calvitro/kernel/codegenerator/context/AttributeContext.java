package com.calvitro.kernel.codegenerator.context;

import java.util.List;

/**
 * {@link AttributeContext} exposes all the information needed to create the constant and the accessors of one
 * attribute of a managed object interface. It extends {@link AbstractAttributeContext} adding managed object
 * specific ones.
 *
 * @see EntityAttributeContext
 */
public class AttributeContext extends AbstractAttributeContext
{
	/**
	 * All flags default to false and all references to null until a setter is called. The map attribute is
	 * set for maps only, the collection element type for pure collections only, the value type attributes
	 * for value types only.
	 */
	private boolean localized;
	private boolean mandatory;
	private boolean generated;
	private List<String> constraints;
	private List<AttributeTypeContext> valueTypeAttributes;
	private MapAttributeTypeContext mapAttribute;
	private String colElementType;

	/**
	 * Returns <code>true</code> if attribute has localized values.
	 * @return <code>true</code> if attribute has localized values.
	 */
	public boolean isLocalized()
	{
		return localized;
	}

	public void setLocalized(final boolean localized)
	{
		this.localized = localized;
	}

	/**
	 * Returns <code>true</code> if attribute is mandatory.
	 * @return <code>true</code> if attribute is mandatory.
	 */
	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(final boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	/**
	 * Returns <code>true</code> if attribute is generated.
	 * @return <code>true</code> if attribute is generated.
	 */
	public boolean isGenerated()
	{
		return generated;
	}

	public void setGenerated(final boolean generated)
	{
		this.generated = generated;
	}

	/**
	 * Each constraint as annotation text, e.g. "@javax.validation.constraints.Size(max=255)".
	 */
	public List<String> getConstraints()
	{
		return constraints;
	}

	public void setConstraints(final List<String> constraints)
	{
		this.constraints = constraints;
	}

	public List<AttributeTypeContext> getValueTypeAttributes()
	{
		return valueTypeAttributes;
	}

	public void setValueTypeAttributes(final List<AttributeTypeContext> valueTypeAttributes)
	{
		this.valueTypeAttributes = valueTypeAttributes;
	}

	public MapAttributeTypeContext getMapAttribute()
	{
		return mapAttribute;
	}

	public void setMapAttribute(final MapAttributeTypeContext mapAttribute)
	{
		this.mapAttribute = mapAttribute;
	}

	public String getColElementType()
	{
		return colElementType;
	}

	public void setColElementType(final String colElementType)
	{
		this.colElementType = colElementType;
	}
}
