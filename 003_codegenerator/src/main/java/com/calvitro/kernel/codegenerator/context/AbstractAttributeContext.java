package com.calvitro.kernel.codegenerator.context;

/**
 * {@link AbstractAttributeContext} exposes what every generated attribute needs: its name, constant name, type,
 * accessor names and flags.
 *
 * @see AttributeContext
 * @see EntityAttributeContext
 * @see ValueTypeAttributeContext
 */
public abstract class AbstractAttributeContext
{
	/**
	 * The type is the full class name, primitives kept (e.g. "int", "java.lang.String"); the non primitive
	 * type is the wrapper name without "java.lang." (e.g. "Integer", "String"). All values start as null or
	 * false until set.
	 */
	private String name;
	private String description;
	private String constantName;
	private String type;
	private String nonPrimitiveType;
	private String getterName;
	private String setterName;
	private boolean deprecated;
	private boolean vinal;

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public String getConstantName()
	{
		return constantName;
	}

	public void setConstantName(final String constantName)
	{
		this.constantName = constantName;
	}

	public String getType()
	{
		return type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public String getNonPrimitiveType()
	{
		return nonPrimitiveType;
	}

	public void setNonPrimitiveType(final String nonPrimitiveType)
	{
		this.nonPrimitiveType = nonPrimitiveType;
	}

	public String getGetterName()
	{
		return getterName;
	}

	public void setGetterName(final String getterName)
	{
		this.getterName = getterName;
	}

	/**
	 * Null for value type attributes unless JPA support is generated.
	 */
	public String getSetterName()
	{
		return setterName;
	}

	public void setSetterName(final String setterName)
	{
		this.setterName = setterName;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	public void setDeprecated(final boolean deprecated)
	{
		this.deprecated = deprecated;
	}

	/**
	 * The attribute's final modifier; "final" itself is a reserved word, hence the property name vinal.
	 */
	public boolean isVinal()
	{
		return vinal;
	}

	public void setVinal(final boolean vinal)
	{
		this.vinal = vinal;
	}
}
