/*
 * Carries what is needed to generate a managed object type: its supertype, super-interfaces,
 * unique indexes and several attribute groupings, all filled through setters. Readable, writable
 * and all attributes are plain Collections, while inherited attributes and super-interfaces are
 * Lists, so only the latter promise an order to code that iterates them. Each setter stores the
 * reference it gets, so later changes to that collection show through the getters.
 */
package com.calvitro.kernel.codegenerator.context;

import java.util.Collection;
import java.util.List;

/**
 * {@link ManagedObjectContext} exposes all the information needed to create managed object type classes. It
 * extends {@link AbstractTypeContext} adding managed object specific ones.
 *
 * @see ManagedObjectEntityContext
 */
public class ManagedObjectContext extends AbstractTypeContext
{
	/**
	 * A single type name, unlike superInterfaces, which may hold several; null until set.
	 */
	private String superType;
	/**
	 * Readable and writable attributes are kept as separate collections from attributes, so one
	 * attribute may appear in more than one of them.
	 */
	private Collection<AttributeContext> readableAttributes;
	private Collection<AttributeContext> writableAttributes;
	/**
	 * Kept apart from attributes so generated code can tell members declared on this type from
	 * those taken from its supertype.
	 */
	private List<AttributeContext> inheritedAttributes;
	private Collection<AttributeContext> attributes;
	/**
	 * Each entry describes one unique index, with its own flags for how many columns it spans.
	 */
	private Collection<UniqueIndexContext> indexes;
	private List<String> superInterfaces;

	public String getSuperType()
	{
		return superType;
	}

	public void setSuperType(final String superType)
	{
		this.superType = superType;
	}

	public Collection<AttributeContext> getReadableAttributes()
	{
		return readableAttributes;
	}

	public void setReadableAttributes(final Collection<AttributeContext> readableAttributes)
	{
		this.readableAttributes = readableAttributes;
	}

	public Collection<AttributeContext> getWritableAttributes()
	{
		return writableAttributes;
	}

	public void setWritableAttributes(final Collection<AttributeContext> writableAttributes)
	{
		this.writableAttributes = writableAttributes;
	}

	public Collection<AttributeContext> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(final Collection<AttributeContext> attributes)
	{
		this.attributes = attributes;
	}

	public List<String> getSuperInterfaces()
	{
		return superInterfaces;
	}

	public void setSuperInterfaces(final List<String> superInterfaces)
	{
		this.superInterfaces = superInterfaces;
	}

	public Collection<UniqueIndexContext> getIndexes()
	{
		return indexes;
	}

	public void setIndexes(final Collection<UniqueIndexContext> indexes)
	{
		this.indexes = indexes;
	}

	public List<AttributeContext> getInheritedAttributes()
	{
		return inheritedAttributes;
	}

	public void setInheritedAttributes(final List<AttributeContext> inheritedAttributes)
	{
		this.inheritedAttributes = inheritedAttributes;
	}
}
