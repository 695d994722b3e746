/*
 * Carries what is needed to generate a persistent managed object class: supertype, table and
 * entity names, repository bean name, several groupings of EntityAttributeContext, and flags for
 * entity, abstract, inheritance and property awareness. It mirrors ManagedObjectPojoContext but
 * adds a table name and repository bean in place of a definition package and type. Every field is
 * set and read through plain accessors, with no checks or copies. Booleans default to false and
 * references to null until a setter runs.
 */
package com.calvitro.kernel.codegenerator.context;

import java.util.Collection;
import java.util.List;

/**
 * {@link ManagedObjectEntityContext} exposes all the information needed to create managed object class. It extends
 * {@link AbstractTypeContext} adding managed object entity specific ones.
 *
 * @see ManagedObjectContext
 */
public class ManagedObjectEntityContext extends AbstractTypeContext
{
	private String superType;
	/**
	 * Kept separate from entityName, so the mapped table and the entity name can differ.
	 */
	private String tableName;
	private String entityName;
	private Collection<EntityAttributeContext> readableAttributes;
	private Collection<EntityAttributeContext> writableAttributes;
	/**
	 * A List, unlike the other attribute groups, so its order is kept for code that walks it.
	 */
	private List<EntityAttributeContext> inheritedAttributes;
	private Collection<EntityAttributeContext> attributes;
	private boolean propertyAware;
	private boolean entity;
	/**
	 * Spelled so because abstract is a reserved word in Java.
	 */
	private boolean abstrakt;
	private boolean inherit;
	/**
	 * Name of the repository bean; RepositoryContext keeps a field of the same name, and nothing
	 * here ties the two together.
	 */
	private String repositoryBean;

	public String getSuperType()
	{
		return superType;
	}

	public void setSuperType(final String superType)
	{
		this.superType = superType;
	}

	public Collection<EntityAttributeContext> getReadableAttributes()
	{
		return readableAttributes;
	}

	public void setReadableAttributes(final Collection<EntityAttributeContext> readableAttributes)
	{
		this.readableAttributes = readableAttributes;
	}

	public Collection<EntityAttributeContext> getWritableAttributes()
	{
		return writableAttributes;
	}

	public void setWritableAttributes(final Collection<EntityAttributeContext> writableAttributes)
	{
		this.writableAttributes = writableAttributes;
	}

	public Collection<EntityAttributeContext> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(final Collection<EntityAttributeContext> attributes)
	{
		this.attributes = attributes;
	}

	public List<EntityAttributeContext> getInheritedAttributes()
	{
		return inheritedAttributes;
	}

	public void setInheritedAttributes(final List<EntityAttributeContext> inheritedAttributes)
	{
		this.inheritedAttributes = inheritedAttributes;
	}

	public boolean isPropertyAware()
	{
		return propertyAware;
	}

	public void setPropertyAware(final boolean propertyAware)
	{
		this.propertyAware = propertyAware;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(final String tableName)
	{
		this.tableName = tableName;
	}

	public String getEntityName()
	{
		return entityName;
	}

	public void setEntityName(final String entityName)
	{
		this.entityName = entityName;
	}

	public boolean isEntity()
	{
		return entity;
	}

	public void setEntity(final boolean entity)
	{
		this.entity = entity;
	}

	public boolean isInherit()
	{
		return inherit;
	}

	public void setInherit(final boolean inherit)
	{
		this.inherit = inherit;
	}

	/**
	 * Under JavaBeans naming this pair exposes a property called abstrakt, whereas
	 * ManagedObjectPojoContext exposes abstract, so property-based readers must use different
	 * names for the two classes.
	 */
	public boolean isAbstrakt()
	{
		return abstrakt;
	}

	public void setAbstrakt(final boolean abstrakt)
	{
		this.abstrakt = abstrakt;
	}

	public String getRepositoryBean()
	{
		return repositoryBean;
	}

	public void setRepositoryBean(final String repositoryBean)
	{
		this.repositoryBean = repositoryBean;
	}
}
