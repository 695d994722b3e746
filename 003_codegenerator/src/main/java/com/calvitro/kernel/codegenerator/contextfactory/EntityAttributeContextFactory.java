/*
 * Builds an EntityAttributeContext for one attribute for persistent or bean code generation. The
 * BeanSuffix decides how referenced managed objects are named: its subpackage is inserted after
 * the type's package and its text is appended to the simple class name. createContext branches on
 * collection, map or single-valued attribute to set the generic type string and a Relation whose
 * annotation-like kind marks the mapping. It recurses for the members of value types used as map
 * keys, map values or embedded values. getValidType optionally rewrites the HybrisId type to
 * String, and the closing steps mirror AttributeContextFactory.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Joiner;
import com.calvitro.kernel.codegenerator.context.AttributeTypeContext;
import com.calvitro.kernel.codegenerator.context.EntityAttributeContext;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.AttributeConstraint;
import com.calvitro.kernel.typesystem.model.AttributePersistence;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.RelationEnd;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EntityAttributeContextFactory
{

	private final AttributeTypeContextFactory attributeTypeContextFactory = new AttributeTypeContextFactory();

	private final MapAttributeTypeContextFactory mapAttributeTypeContextFactory = new MapAttributeTypeContextFactory();

	private final ContextFactoryHelper helper;

	/**
	 * When true, getValidType rewrites the HybrisId class name to java.lang.String in each type
	 * string it is given.
	 */
	private final boolean convertHybrisId;

	/**
	 * Package-private, so only code in this package can create the factory.
	 */
	EntityAttributeContextFactory(final boolean convertHybrisId)
	{
		helper = new ContextFactoryHelper();
		this.convertHybrisId = convertHybrisId;
	}

	/**
	 * For package "a.b" and class "Order", BEAN names it a.b.pojo.OrderBean, ENTITY names it
	 * a.b.entities.OrderEntity and EMPTY names it a.b.Order, because its null subpackage is
	 * dropped by Joiner.skipNulls.
	 */
	public enum BeanSuffix
	{
		BEAN
				{
					@Override
					public String toString()
					{
						return "Bean";
					}

					@Override
					public String getSubpackage()
					{
						return "pojo";
					}
				},
		ENTITY
				{
					@Override
					public String toString()
					{
						return "Entity";
					}

					@Override
					public String getSubpackage()
					{
						return "entities";
					}
				},
		EMPTY
				{
					@Override
					public String toString()
					{
						return "";
					}

					@Override
					public String getSubpackage()
					{
						return null;
					}
				};

		public abstract String getSubpackage();
	}

	/**
	 * own is stored as given for top-level calls and is true for every recursive call made for
	 * value-type members; beanSuffix is passed unchanged into the recursion, so nested names use
	 * the same suffix.
	 */
	public EntityAttributeContext createContext(final Attribute attribute, final boolean own, final BeanSuffix beanSuffix)
	{
		final EntityAttributeContext valueContext = new EntityAttributeContext();
		valueContext.setOwn(own);

		String columnName = attribute.getName();
		// Only ENTITY lowercases; this columnName feeds the @OneToOne relation and the fallback
		// column name used when no persistence info exists.
		if (BeanSuffix.ENTITY == beanSuffix)
		{
			columnName = attribute.getName().toLowerCase();
		}

		valueContext.setName(attribute.getName());
		valueContext.setDescription(StringUtils.trimToEmpty(attribute.getDescription())); // to avoid null
		valueContext.setConstantName(attribute.getName().toUpperCase());
		// Starting value, replaced by a generic or suffixed name in the branches below and passed
		// through getValidType at the end.
		String fullClassName = attribute.getFullClassName();
		if (attribute.getModifierInfo().isPartOf())
		{
			// An empty PartOf marks the attribute; the one-to-many branch below replaces it with
			// one that names the referenced entity and the counterpart's setter.
			final EntityAttributeContext.PartOf partOf = new EntityAttributeContext.PartOf();

			valueContext.setPartOf(partOf);
		}

		if (attribute instanceof CollectionAttribute)
		{
			final CollectionAttribute collectionAttribute = (CollectionAttribute) attribute;
			// With no element type the attribute keeps its plain full class name and gets no
			// relation.
			if (collectionAttribute.getElementType() != null)
			{
				final AbstractTypeSystemType typeSystemType = collectionAttribute.getElementType();
				final Class<?> collectionType = collectionAttribute.getCollectionType();
				if (typeSystemType instanceof ManagedObjectType)
				{
					final ManagedObjectType managedObject = (ManagedObjectType) typeSystemType;

					final String managedObjectClassName = Joiner.on(".").skipNulls().join(
							managedObject.getCodeGenerationInfo().getPackage(), beanSuffix.getSubpackage(),
							managedObject.getCodeGenerationInfo().getSimpleClassName());
					// A java.util.Set of Order with BEAN gives
					// "java.util.Set<a.b.pojo.OrderBean>".
					fullClassName = Joiner.on("")
							.join(collectionType.getName(), "<", managedObjectClassName, beanSuffix.toString(), ">");

					final RelationEnd relationEnd = collectionAttribute.getRelationEnd();

					if (relationEnd != null && relationEnd.getRelationType() == Attribute.RelationType.one2many)
					{
						// The relation carries the counterpart end's attribute name and its
						// persistence name rather than this attribute's.
						final EntityAttributeContext.Relation relation = new EntityAttributeContext.Relation("@OneToMany",
								relationEnd.getCounterPart().getName(), relationEnd.getCounterPart().getPersistenceInfo().getName());
						valueContext.setRelation(relation);
						if (attribute.getModifierInfo().isPartOf())
						{
							// Same name as managedObjectClassName above plus the suffix, such as
							// a.b.entities.OrderEntity; the setter is the counterpart name
							// capitalized after "set", so "owner" gives setOwner.
							final String referencedManagedObjectClassName = Joiner.on(".").skipNulls().join(
									managedObject.getCodeGenerationInfo().getPackage(), beanSuffix.getSubpackage(),
									managedObject.getCodeGenerationInfo().getSimpleClassName());

							final String referencedEntityName = Joiner.on("").join(referencedManagedObjectClassName,
									beanSuffix.toString());
							final String referncedEntitySetterName = "set"
									+ StringUtils.capitalize(relationEnd.getCounterPart().getName());
							final EntityAttributeContext.PartOf partOf = new EntityAttributeContext.PartOf(referencedEntityName,
									referncedEntitySetterName);

							valueContext.setPartOf(partOf);
						}
					}
					else if (relationEnd != null && relationEnd.getRelationType() == Attribute.RelationType.many2many)
					{
						final EntityAttributeContext.Relation relation = new EntityAttributeContext.Relation("@ManyToMany",
								relationEnd.getCounterPart().getName(), relationEnd.getCounterPart().getPersistenceInfo().getName());

						// Only the owning end gets the owner flag and a join table, named after
						// this collection's persistence name.
						if (relationEnd.isOwner())
						{
							relation.setOwner(true);
							relation.setJoinTable(collectionAttribute.getPersistenceInfo().getName());
						}
						valueContext.setRelation(relation);
					}
					else
					{
						// Reached when there is no relation end or its type is neither one2many
						// nor many2many; the attribute's own name and persistence name are used
						// here.
						final EntityAttributeContext.Relation relation = new EntityAttributeContext.Relation(
								"@ElementCollectionEntitySet", attribute.getName(), attribute.getPersistenceInfo().getName());
						valueContext.setRelation(relation);
					}
				}
				else
				{
					// getValidType is applied to the element name here, because the final call at
					// the end only matches the whole string and never a generic one.
					fullClassName = Joiner.on("").join(collectionType.getName(), "<", getValidType(typeSystemType.getFullClassName()),
							">");
					final EntityAttributeContext.Relation relation = new EntityAttributeContext.Relation(
							"@ElementCollectionSimpleSet", attribute.getName(), attribute.getPersistenceInfo().getName());
					valueContext.setRelation(relation);

				}
			}
		}
		else if (attribute instanceof MapAttribute)
		{
			final MapAttribute mapAttribute = (MapAttribute) attribute;
			// Key and value strings start empty and keep that value when the matching reference is
			// null.
			String keyFullClassName = "";
			String valueFullClassName = "";
			final AbstractTypeSystemType typeSystemKeyType = mapAttribute.getKeyReference();
			final AbstractTypeSystemType typeSystemValueType = mapAttribute.getValueReference();
			if (mapAttribute.getKeyReference() != null)
			{
				keyFullClassName = typeSystemKeyType.getFullClassName();
				if (typeSystemKeyType instanceof ManagedObjectType)
				{
					final ManagedObjectType managedObject = (ManagedObjectType) typeSystemKeyType;

					final String managedObjectClassName = Joiner.on(".").skipNulls().join(
							managedObject.getCodeGenerationInfo().getPackage(), beanSuffix.getSubpackage(),
							managedObject.getCodeGenerationInfo().getSimpleClassName());
					// A managed-object key is named like a collection element: package, subpackage
					// and simple class name plus the suffix.
					keyFullClassName = Joiner.on("").join(managedObjectClassName, beanSuffix.toString());

				}
				else if (typeSystemKeyType instanceof ValueType)
				{

					// Value-type keys keep their own class name but also get one nested context
					// per member, built recursively with own set to true; the list is stored only
					// when non-empty.
					final List<EntityAttributeContext> keyAttributes = new ArrayList<>();
					final ValueType valueType = (ValueType) typeSystemKeyType;

					for (final Attribute vtAttribute : valueType.getAttributes())
					{
						keyAttributes.add(createContext(vtAttribute, true, beanSuffix));
					}
					if (keyAttributes.size() > 0)
					{
						valueContext.setKeyAttributes(keyAttributes);
					}
				}

				keyFullClassName = getValidType(keyFullClassName);
			}
			if (mapAttribute.getValueReference() != null)
			{
				valueFullClassName = typeSystemValueType.getFullClassName();

				if (typeSystemValueType instanceof ManagedObjectType)
				{
					final ManagedObjectType managedObject = (ManagedObjectType) typeSystemValueType;

					final String managedObjectClassName = Joiner.on(".").skipNulls().join(
							managedObject.getCodeGenerationInfo().getPackage(), beanSuffix.getSubpackage(),
							managedObject.getCodeGenerationInfo().getSimpleClassName());
					valueFullClassName = Joiner.on("").join(managedObjectClassName, beanSuffix.toString());
				}
				else if (typeSystemValueType instanceof ValueType)
				{
					// Same treatment as the key side, stored as the value attributes.
					final List<EntityAttributeContext> valueAttributes = new ArrayList<>();
					final ValueType valueType = (ValueType) typeSystemValueType;

					for (final Attribute vtAttribute : valueType.getAttributes())
					{
						valueAttributes.add(createContext(vtAttribute, true, beanSuffix));
					}
					if (valueAttributes.size() > 0)
					{
						valueContext.setValueAttributes(valueAttributes);
					}
				}
				valueFullClassName = getValidType(valueFullClassName);
			}

			// With convertHybrisId set, a HybrisId key and an Order value under BEAN give
			// "java.util.Map<java.lang.String,a.b.pojo.OrderBean>".
			fullClassName = Joiner.on("").join("java.util.Map<", keyFullClassName, ",", valueFullClassName, ">");

			EntityAttributeContext.Relation relation = null;

			// The relation kind depends only on the key and value types; the column passed is the
			// attribute name as given, not the lowercased columnName.
			relation = getRelation(attribute, attribute.getName(), typeSystemKeyType, typeSystemValueType);

			valueContext.setRelation(relation);

		}
		else
		{

			if (attribute.isEnum())
			{
				valueContext.setEnumType(true);
			}

			if (attribute.getReferencedType() != null)
			{
				final AbstractTypeSystemType typeSystemType = attribute.getReferencedType();
				if (typeSystemType instanceof ManagedObjectType)
				{
					final ManagedObjectType managedObject = (ManagedObjectType) typeSystemType;

					final String managedObjectClassName = Joiner.on(".").skipNulls().join(
							managedObject.getCodeGenerationInfo().getPackage(), beanSuffix.getSubpackage(),
							managedObject.getCodeGenerationInfo().getSimpleClassName());
					fullClassName = Joiner.on("").join(managedObjectClassName, beanSuffix.toString());

					// Uses columnName, which is lowercased only for ENTITY, and the persistence
					// name lowercased; under ENTITY an attribute "mainAddress" gives
					// "mainaddress".
					final EntityAttributeContext.Relation relation = new EntityAttributeContext.Relation("@OneToOne", columnName,
							attribute.getPersistenceInfo().getName().toLowerCase());
					valueContext.setRelation(relation);
				}
			}

			// Unlike the map case, the value attribute list is stored even when the value type has
			// no members.
			if (attribute.isValueType())
			{
				valueContext.setEmbedded(true);
				final AbstractTypeSystemType systemType = attribute.getReferencedType();
				final List<EntityAttributeContext> valueAttributes = new ArrayList<>();
				for (final Attribute vtAttribute : ((ValueType) systemType).getAttributes())
				{
					valueAttributes.add(createContext(vtAttribute, true, beanSuffix));
				}
				valueContext.setValueAttributes(valueAttributes);

			}
		}

		// Matches only a whole HybrisId name; generic strings were already adjusted inside the
		// branches.
		fullClassName = getValidType(fullClassName);

		valueContext.setType(fullClassName);

		// Computed by the helper from the attribute alone, so it ignores the suffix and
		// getValidType; a collection of Order still shows the type's code-generation class name.
		valueContext.setNonPrimitiveType(helper.getClassNameForAttribute(attribute, false));

		final boolean primitiveBoolean = attribute.isPrimitive() && boolean.class.equals(attribute.getClazz());
		valueContext.setGetterName((primitiveBoolean ? "is" : "get") + StringUtils.capitalize(attribute.getName()));
		valueContext.setSetterName("set" + StringUtils.capitalize(attribute.getName()));

		valueContext.setLocalized(attribute.getModifierInfo().isLocalized());
		valueContext.setGenerated(attribute.getModifierInfo().isGenerated());
		valueContext.setDeprecated(attribute.isDeprecated());

		valueContext.setVinal(attribute.getModifierInfo().isFinal());

		final AttributePersistence persistenceInfo = attribute.getPersistenceInfo();
		if (persistenceInfo != null)
		{
			// The column name is lowercased but the collection table keeps the persistence name's
			// case, so "OrderLines" gives column "orderlines" and table "OrderLines".
			valueContext.setColumnName(persistenceInfo.getName().toLowerCase());
			valueContext.setCollectionTableName(persistenceInfo.getName());
		}
		else
		{
			// Without persistence info, columnName from above (lowercased only for ENTITY) and the
			// raw attribute name are used.
			valueContext.setColumnName(columnName);
			valueContext.setCollectionTableName(attribute.getName());
		}

		// transfer constraints
		if (attribute.getConstraints() != null)
		{
			// Constraints are left unset when the list is null; each is kept as its toString text.
			final List<String> fullConstraints = new ArrayList<>();
			for (final AttributeConstraint constraint : attribute.getConstraints())
			{
				fullConstraints.add(constraint.toString());
			}
			valueContext.setConstraints(fullConstraints);
		}

		valueContext.setMandatory(attribute.getModifierInfo().isMandatory());

		// These steps repeat AttributeContextFactory, so value types get AttributeTypeContext
		// members here in addition to the EntityAttributeContext members built above.
		if (attribute.isValueType())
		{
			handleValueType(attribute, valueContext);
		}
		if (attribute.isMap())
		{
			handleMapType(attribute, valueContext);
		}
		else if (attribute.isPureCollection())
		{
			valueContext
					.setColElementType(helper.getClassNameForType(((CollectionAttribute) attribute).getElementType(), false));
		}

		return valueContext;

	}

	private EntityAttributeContext.Relation getRelation(final Attribute attribute, final String columnName,
			final AbstractTypeSystemType typeSystemKeyType, final AbstractTypeSystemType typeSystemValueType)
	{
		String relationType;
		if (typeSystemKeyType instanceof ValueType && typeSystemValueType instanceof ManagedObjectType)
		{
			relationType = "@ElementCollectionMapValueTypeToEntity";
		}
		else if (typeSystemKeyType instanceof ManagedObjectType && typeSystemValueType instanceof ValueType)
		{
			relationType = "@ElementCollectionMapEntityToValueType";
		}
		else if (typeSystemKeyType instanceof ValueType && typeSystemValueType instanceof ValueType)
		{
			relationType = "@ElementCollectionMapValueTypeToValueType";
		}
		else if (typeSystemKeyType instanceof ManagedObjectType && typeSystemValueType instanceof ManagedObjectType)
		{
			relationType = "@ElementCollectionMapEntityToEntity";
		}
		else if (typeSystemValueType instanceof ManagedObjectType)
		{
			relationType = "@ElementCollectionMapEntity";
		}
		else
		{
			if (typeSystemKeyType instanceof ManagedObjectType)
			{
				relationType = "@ElementCollectionMapEntityToSimple";
			}
			else
			{
				relationType = "@ElementCollectionMapSimple";
			}
		}
		// The persistence name is lowercased for the relation's second name.
		return new EntityAttributeContext.Relation(relationType, columnName,
				attribute.getPersistenceInfo().getName().toLowerCase());
	}


	/**
	 * Casts the referenced type to ValueType and builds one AttributeTypeContext per member in
	 * order.
	 */
	private void handleValueType(final Attribute attribute, final EntityAttributeContext valueContext)
	{
		final List<AttributeTypeContext> valueTypeAttributes = new ArrayList<>();
		final ValueType valueType = (ValueType) attribute.getReferencedType();

		for (final Attribute valueTypeAttribute : valueType.getAttributes())
		{
			valueTypeAttributes.add(attributeTypeContextFactory.createContext(valueTypeAttribute));
		}

		valueContext.setValueTypeAttributes(valueTypeAttributes);
	}


	private void handleMapType(final Attribute attribute, final EntityAttributeContext ctx)
	{

		ctx.setMapAttribute(mapAttributeTypeContextFactory.createContext((MapAttribute) attribute));
	}

	private String getValidType(final String attributeType)
	{
		// With convertHybrisId set, "com.calvitro.kernel.api.HybrisId" becomes "java.lang.String";
		// any other string, including a generic one that contains it, is returned unchanged.
		return convertHybrisId && "com.calvitro.kernel.api.HybrisId".equals(attributeType) ? "java.lang.String" : attributeType;
	}
}
