/*
 * Holds the entity-specific settings of one attribute as plain mutable fields, on top of those
 * inherited from AbstractAttributeContext. A caller fills it through setters, and generation code
 * later reads it back through getters. Two nested holders describe links to other types. Relation
 * fixes its type, mapped-by and join column at construction, while its owner flag and join table
 * stay settable. PartOf's two names are read-only once constructed. The key and value attribute
 * lists nest further EntityAttributeContext instances, so one attribute can describe a tree of
 * attributes. Setters store the given lists and objects as they are, without copying or checking
 * them.
 */
package com.calvitro.kernel.codegenerator.context;

import java.util.List;

/**
 * {@link EntityAttributeContext} exposes all the information needed to create attributes. It extends
 * {@link AbstractAttributeContext} adding entity specific ones.
 *
 */
public class EntityAttributeContext extends AbstractAttributeContext
{
	/**
	 * Every boolean flag here starts false and every reference starts null until its setter runs,
	 * so readers of the lists and nested holders must allow for null.
	 */
	private boolean localized;
	private boolean mandatory;
	private boolean generated;
	private boolean version;
	private List<String> constraints;
	/**
	 * Value-type parts of this attribute, each an AttributeTypeContext with no members of its own
	 * beyond its parent's.
	 */
	private List<AttributeTypeContext> valueTypeAttributes;
	/**
	 * Key and value type names used when the attribute is a map; stays null for attributes that
	 * never get one.
	 */
	private MapAttributeTypeContext mapAttribute;
	private String colElementType;
	private String columnName;
	private String collectionTableName;
	/**
	 * Null unless setRelation was called, so its presence is the only sign in this class that the
	 * attribute links to another type.
	 */
	private Relation relation;
	/**
	 * Null unless setPartOf was called; carries the embedded class name and the parent-setter name
	 * as a pair.
	 */
	private PartOf partOf;
	private boolean own;
	private boolean embedded;
	private boolean enumType;
	/**
	 * Nested attribute contexts of the same class, so a key or value can itself carry relations,
	 * constraints or further nesting.
	 */
	private List<EntityAttributeContext> keyAttributes;
	private List<EntityAttributeContext> valueAttributes;
	/**
	 * Backs the overridden isDeprecated and setDeprecated pair below, rather than any field of the
	 * parent.
	 */
	private boolean deprecated;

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

	public boolean isVersion()
	{
		return version;
	}

	public void setVersion(final boolean version)
	{
		this.version = version;
	}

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

	/**
	 * Overrides the inherited accessor so the flag is read from this class's own field; the
	 * parent's implementation is not called.
	 */
	@Override
	public boolean isDeprecated()
	{
		return deprecated;
	}

	@Override
	public void setDeprecated(final boolean deprecated)
	{
		this.deprecated = deprecated;
	}

	public String getColumnName()
	{
		return this.columnName;
	}

	public void setColumnName(final String columnName)
	{
		this.columnName = columnName;
	}

	public String getCollectionTableName()
	{
		return this.collectionTableName;
	}

	public void setCollectionTableName(final String collectionTableName)
	{
		this.collectionTableName = collectionTableName;
	}

	public Relation getRelation()
	{
		return this.relation;
	}

	public void setRelation(final Relation relation)
	{
		this.relation = relation;
	}

	public PartOf getPartOf()
	{
		return partOf;
	}

	public void setPartOf(final PartOf partOf)
	{
		this.partOf = partOf;
	}

	public boolean isOwn()
	{
		return own;
	}

	public void setOwn(final boolean own)
	{
		this.own = own;
	}

	public boolean isEmbedded()
	{
		return embedded;
	}

	public void setEmbedded(final boolean embedded)
	{
		this.embedded = embedded;
	}

	public boolean isEnumType()
	{
		return this.enumType;
	}

	public void setEnumType(final boolean enumType)
	{
		this.enumType = enumType;
	}

	public List<EntityAttributeContext> getKeyAttributes()
	{
		return keyAttributes;
	}

	public void setKeyAttributes(final List<EntityAttributeContext> keyAttributes)
	{
		this.keyAttributes = keyAttributes;
	}

	public List<EntityAttributeContext> getValueAttributes()
	{
		return valueAttributes;
	}

	public void setValueAttributes(final List<EntityAttributeContext> valueAttributes)
	{
		this.valueAttributes = valueAttributes;
	}

	/**
	 * Describes a link to another type; the three constructor values are final and have no
	 * setters, so changing them means building a new Relation.
	 */
	public static class Relation
	{

		private final String relationType;
		private final String mappedBy;
		private final String joinColumn;
		/**
		 * Defaults to false until setOwner is called; it is independent of whether mappedBy was
		 * given.
		 */
		private boolean owner;
		/**
		 * Null until setJoinTable is called; the constructor does not take it.
		 */
		private String joinTable;

		public Relation(final String relationType, final String mappedBy, final String joinColumn)
		{
			this.relationType = relationType;
			this.mappedBy = mappedBy;
			this.joinColumn = joinColumn;
		}

		public String getRelationType()
		{
			return relationType;
		}

		public String getMappedBy()
		{
			return mappedBy;
		}

		public String getJoinColumn()
		{
			return joinColumn;
		}

		public boolean isOwner()
		{
			return owner;
		}

		public void setOwner(final boolean owner)
		{
			this.owner = owner;
		}

		public String getJoinTable()
		{
			return joinTable;
		}

		public void setJoinTable(final String joinTable)
		{
			this.joinTable = joinTable;
		}
	}

	/**
	 * Pairs an embedded entity class name with the name of the method that sets its parent; there
	 * are no setters, so the values are fixed at construction.
	 */
	public static class PartOf
	{
		private String embeddedEntityClassName;
		private String setParentMethodName;

		/**
		 * Leaves both names null, so getters on an instance built this way return null.
		 */
		public PartOf()
		{
		}

		public PartOf(final String embeddedEntityClassName, final String setParentMethodName)
		{
			this.embeddedEntityClassName = embeddedEntityClassName;
			this.setParentMethodName = setParentMethodName;
		}

		public String getEmbeddedEntityClassName()
		{
			return this.embeddedEntityClassName;
		}

		public String getSetParentMethodName()
		{
			return this.setParentMethodName;
		}
	}
}
