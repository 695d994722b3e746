package com.calvitro.kernel.codegenerator.context;

/**
 * {@link EnumerationValueContext} exposes one value of an enumeration: its code, description and the name of
 * its enum constant.
 */
public class EnumerationValueContext
{
	/**
	 * Plain holder of strings. Every field is null until set.
	 */
	private String code;
	private String description;
	private String constantName;

	public String getCode()
	{
		return code;
	}

	public void setCode(final String code)
	{
		this.code = code;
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
}
