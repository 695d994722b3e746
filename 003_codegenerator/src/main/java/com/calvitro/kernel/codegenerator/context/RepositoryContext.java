/*
 * Holds what is needed to generate one repository class: its name, description, package,
 * extension, the managed object and entity it targets, and two repository bean names. Each field
 * is a string set and read through its own accessor with no checks, and each stays null until its
 * setter runs.
 */
package com.calvitro.kernel.codegenerator.context;

/**
 * {@link RepositoryContext} exposes all the information needed to create repository classes, including the targeted
 * managed object and entity.
 */
public class RepositoryContext
{
	private String className;
	private String description;
	/**
	 * A single package string for the generated repository, spelled packagedef in its accessors
	 * too.
	 */
	private String packagedef;
	/**
	 * Kept apart from targetEntity, so one repository names both the managed object type and the
	 * entity behind it.
	 */
	private String targetManagedObject;
	private String targetEntity;
	private String extension;
	private String repositoryBean;
	private String qRepositoryBean;

	public String getClassName()
	{
		return className;
	}

	public void setClassName(final String className)
	{
		this.className = className;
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

	public String getTargetManagedObject()
	{
		return targetManagedObject;
	}

	public void setTargetManagedObject(final String targetManagedObject)
	{
		this.targetManagedObject = targetManagedObject;
	}

	public String getTargetEntity()
	{
		return targetEntity;
	}

	public void setTargetEntity(final String targetEntity)
	{
		this.targetEntity = targetEntity;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(final String extension)
	{
		this.extension = extension;
	}

	public String getRepositoryBean()
	{
		return repositoryBean;
	}

	public void setRepositoryBean(final String repositoryBean)
	{
		this.repositoryBean = repositoryBean;
	}

	/**
	 * The lowercase q after get keeps the JavaBeans property name equal to the field name
	 * qRepositoryBean; renaming the method to getQRepositoryBean would change that property name
	 * to QRepositoryBean.
	 */
	public String getqRepositoryBean()
	{
		return qRepositoryBean;
	}

	public void setqRepositoryBean(final String qRepositoryBean)
	{
		this.qRepositoryBean = qRepositoryBean;
	}
}
