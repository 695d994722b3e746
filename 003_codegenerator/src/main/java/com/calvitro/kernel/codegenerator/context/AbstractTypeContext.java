package com.calvitro.kernel.codegenerator.context;

import java.util.List;

/**
 * {@link AbstractTypeContext} exposes the information every generated type shares: class name, type code,
 * description, package, extension, deprecation and imports.
 *
 * @see ManagedObjectContext
 * @see EnumerationContext
 * @see ValueTypeContext
 */
public abstract class AbstractTypeContext
{
	/**
	 * All values start as null or false until set. The imports list is stored by reference.
	 */
	private String className;
	private String code;
	private String description;
	private String packagedef;
	private String extension;
	private boolean deprecated;
	private List<String> imports;

	public String getClassName()
	{
		return className;
	}

	public void setClassName(final String className)
	{
		this.className = className;
	}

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

	public String getPackagedef()
	{
		return packagedef;
	}

	public void setPackagedef(final String packagedef)
	{
		this.packagedef = packagedef;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(final String extension)
	{
		this.extension = extension;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	public void setDeprecated(final boolean deprecated)
	{
		this.deprecated = deprecated;
	}

	public List<String> getImports()
	{
		return imports;
	}

	public void setImports(final List<String> imports)
	{
		this.imports = imports;
	}
}
