/*
 * Carries what is needed to generate a plain managed object class that is not itself mapped to a
 * table. It holds a supertype, entity name, attribute groupings of EntityAttributeContext, flags
 * for entity, abstract, inheritance and property awareness, and the package and type name of the
 * matching managed object definition. Unlike ManagedObjectEntityContext it has no table name or
 * repository bean. Every accessor reads or writes one field directly, with no checks, and
 * references stay null until set.
 */
package com.calvitro.kernel.codegenerator.context;

import java.util.Collection;
import java.util.List;

/**
 * {@link ManagedObjectPojoContext} exposes all the information needed to create a managed object class. It extends
 * {@link AbstractTypeContext} adding managed object entity specific ones.
 *
 * @see ManagedObjectContext
 */
public class ManagedObjectPojoContext extends AbstractTypeContext
{
	private String superType;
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
	 * The field keeps the abstrakt spelling, but its accessors are named isAbstract and
	 * setAbstract, so the bean property here is abstract.
	 */
	private boolean abstrakt;
	private boolean inherit;
	/**
	 * Package of the managed object definition; read together with managedObjectType to refer to
	 * that type from generated code.
	 */
	private String managedObjectDefPackage;
	private String managedObjectType;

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
	 * Named differently from ManagedObjectEntityContext's isAbstrakt, so shared generation code
	 * cannot read the flag through one property name on both classes.
	 */
	public boolean isAbstract()
	{
		return abstrakt;
	}

	public void setAbstract(final boolean abstrakt)
	{
		this.abstrakt = abstrakt;
	}

	public String getManagedObjectDefPackage()
	{
		return managedObjectDefPackage;
	}

	public void setManagedObjectDefPackage(final String managedObjectDefPackage)
	{
		this.managedObjectDefPackage = managedObjectDefPackage;
	}

	public String getManagedObjectType()
	{
		return managedObjectType;
	}

	/**
	 * Stores its argument in managedObjectType as given; the parameter name differs from the field
	 * but nothing else changes.
	 */
	public void setManagedObjectType(final String mangedObjectType)
	{
		this.managedObjectType = mangedObjectType;
	}
}
