package com.calvitro.kernel.codegenerator.context;

import java.util.List;

/**
 * {@link UniqueIndexContext} exposes information needed to create unique index methods.
 *
 */
public class UniqueIndexContext
{
	private String name;
	private String constantName;
	private String extension;
	/**
	 * Stored by reference, not copied.
	 */
	private List<String> types;
	/**
	 * The single, diadic and triadic flags are set independently. Nothing here makes them
	 * exclusive or checks them against the size of types.
	 */
	private boolean single;
	private boolean diadic;
	private boolean triadic;

	public String getConstantName()
	{
		return constantName;
	}

	public void setConstantName(final String constantName)
	{
		this.constantName = constantName;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(final String extension)
	{
		this.extension = extension;
	}

	public List<String> getTypes()
	{
		return types;
	}

	public void setTypes(final List<String> types)
	{
		this.types = types;
	}

	/**
	 * Used by the template to check if it is a single unique index.
	 * @return {@link boolean}
	 */
	public boolean isSingle()
	{
		return single;
	}

	public void setSingle(final boolean single)
	{
		this.single = single;
	}

	/**
	 * Used by the template to check if it is a diadic unique index.
	 * @return {@link boolean}
	 */
	public boolean isDiadic()
	{
		return diadic;
	}

	public void setDiadic(final boolean diadic)
	{
		this.diadic = diadic;
	}

	/**
	 * Used by the template to check if it is a triadic unique index.
	 * @return {@link boolean}
	 */
	public boolean isTriadic()
	{
		return triadic;
	}

	public void setTriadic(final boolean triadic)
	{
		this.triadic = triadic;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}
}
