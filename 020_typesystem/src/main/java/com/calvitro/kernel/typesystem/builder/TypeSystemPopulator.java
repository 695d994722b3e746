/*
 * Turns XML type definitions, collected per extension, into a built type system. Extensions are
 * registered first through addExtension, which forwards to the registry. populate then walks the
 * registry's enumeration codes, then value type codes, then managed object codes, and feeds each
 * code's definitions into the shared TypeSystemBuilder before calling build. For managed objects,
 * each attribute's persistence settings, constraints, modifiers, relations and modifier-derived
 * indexes are translated into the matching sub-builders. The registry and the builder are fixed at
 * construction and used by every later call.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.typesystem.TypeDefinitionRegistry;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.AttributePersistence;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.xml.AttributePersistenceType;
import com.calvitro.kernel.typesystem.xml.AttributeType;
import com.calvitro.kernel.typesystem.xml.CodegenerationType;
import com.calvitro.kernel.typesystem.xml.Constraint;
import com.calvitro.kernel.typesystem.xml.EnumerationType;
import com.calvitro.kernel.typesystem.xml.EnumerationvalueType;
import com.calvitro.kernel.typesystem.xml.IndexAttributeType;
import com.calvitro.kernel.typesystem.xml.IndexType;
import com.calvitro.kernel.typesystem.xml.ManagedObjectPersistenceType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectType;
import com.calvitro.kernel.typesystem.xml.ModifiersType;
import com.calvitro.kernel.typesystem.xml.PkAttributeType;
import com.calvitro.kernel.typesystem.xml.Types;
import com.calvitro.kernel.typesystem.xml.ValuetypeType;
import com.calvitro.kernel.typesystem.xml.ValuetypeattributeType;
import com.calvitro.kernel.typesystem.xml.VersionAttributeType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Uses definitions from a {@link TypeDefinitionRegistry} to be populated into a {@link TypeSystemBuilder} and finally built.
 */
public class TypeSystemPopulator
{
	/**
	 * Filled by the addExtension overloads and read by populate, which looks up each code's
	 * definitions, declaring extension and package here.
	 */
	private final TypeDefinitionRegistry registry;
	private final TypeSystemBuilder builder;

	/**
	 * Initializes the registry and uses a {@link DefaultBuilderResolver} as builder.
	 */
	public TypeSystemPopulator()
	{
		super();
		this.registry = new TypeDefinitionRegistry();
		this.builder = new TypeSystemBuilder(new DefaultBuilderResolver());
	}


	/**
	 * Initializes the registry and uses the given builder.
	 */
	public TypeSystemPopulator(final TypeSystemBuilder builder)
	{
		super();
		this.registry = new TypeDefinitionRegistry();
		this.builder = builder;
	}

	/**
	 * Populates the builder with all registered enumerations, value types and managed objects and builds the type system.
	 */
	public TypeSystem populate()
	{
		// The three loops run in a fixed order: enumerations first, then value types, then managed
		// objects.
		for (final String code : registry.getEnumerationCodes())
		{
			populateEnumeration(code);
		}

		for (final String code : registry.getValueTypeCodes())
		{
			populateValueType(code);
		}

		for (final String code : registry.getManagedObjectCodes())
		{
			populateManagedObject(code);
		}

		// Runs only after every registered code has been pushed into the builder.
		return builder.build();
	}

	/**
	 * Registers an extension providing types, possibly composed out of several definition files.
	 * 
	 * @param extension
	 *           name of the extension
	 * @param types
	 *           collection of type definitions or a concatenated type definition
	 */
	public void addExtension(final String extension, final Iterable<Types> types)
	{
		registry.registerExtension(extension, types);
	}

	/**
	 * Registers a precompiled type system for the given extension.
	 */
	public void addExtension(final String extension, final TypeSystem types)
	{
		registry.registerExtension(extension, types);
	}

	/**
	 * Wraps the single definition in a one-element list, so it goes through the Iterable overload
	 * and the same registry path.
	 */
	public void addExtension(final String extension, final Types types)
	{
		addExtension(extension, Collections.singletonList(types));
	}

	/**
	 * Creates one builder per enumeration code and applies every definition registered for that
	 * code to it in turn. All values are tagged with the extension the registry reports for the
	 * code, not with the definition they came from.
	 */
	private void populateEnumeration(final String code)
	{
		final String declaredExtension = registry.getExtensionForEnumeration(code);
		final EnumerationTypeBuilder enumerationBuilder = builder.enumeration(declaredExtension,
				registry.getEnumerationPackage(code), code);
		for (final EnumerationType enumeration : registry.getEnumDefinitions(code))
		{

			enumerationBuilder.description(enumeration.getDescription());
			final CodegenerationType codeGeneration = enumeration.getCodegeneration();
			if (codeGeneration != null)
			{
				enumerationBuilder.codeGeneration().generate(codeGeneration.isGenerate());
				enumerationBuilder.codeGeneration().className(codeGeneration.getClazz());
			}

			if (enumeration.getValues() != null)
			{
				for (final EnumerationvalueType value : enumeration.getValues().getValue())
				{
					enumerationBuilder.value(declaredExtension, value.getCode()).description(value.getDescription());
				}
			}
		}
	}


	/**
	 * Follows the same merge pattern as enumerations. ValueTypeBuilder.description ignores null,
	 * so a later definition without a description keeps an earlier one. setDeprecated simply takes
	 * the last definition's flag.
	 */
	private void populateValueType(final String code)
	{
		final String declaredExtension = registry.getExtensionForValueType(code);
		final ValueTypeBuilder valueTypeBuilder = builder.valueType(declaredExtension, registry.getValueTypePackage(code), code);
		for (final ValuetypeType valueType : registry.getValueTypeDefinitions(code))
		{
			valueTypeBuilder.description(valueType.getDescription());
			valueTypeBuilder.setDeprecated(valueType.isDeprecated());
			final CodegenerationType codeGeneration = valueType.getCodegeneration();
			if (codeGeneration != null)
			{
				valueTypeBuilder.codeGeneration().generate(codeGeneration.isGenerate());
				valueTypeBuilder.codeGeneration().className(codeGeneration.getClazz());
			}

			if (valueType.getAttributes() != null)
			{
				for (final ValuetypeattributeType attribute : valueType.getAttributes().getAttribute())
				{
					// ValueTypeBuilder.attribute creates a new attribute builder on each call, so
					// a name repeated across definitions yields a separate attribute builder each
					// time.
					valueTypeBuilder.attribute(attribute.getName(), attribute.getType(), attribute.getDescription(),
							attribute.isDeprecated())//
							.defaultValue(attribute.getDefaultvalue());
				}
			}
		}
	}

	/**
	 * Applies every definition registered for the managed object code to a single builder, setting
	 * flags, supertype, description and deprecation from each definition in turn.
	 */
	private void populateManagedObject(final String code)
	{
		final String declaredExtension = registry.getExtensionForManagedObject(code);
		final ManagedObjectTypeBuilder managedObjectTypeBuilder = builder.managedObject(declaredExtension,
				registry.getManagedObjectPackage(code), code);
		for (final ManagedobjectType managedObject : registry.getTypeDefinitions(code))
		{
			managedObjectTypeBuilder.abstractFlag(managedObject.isAbstract());
			managedObjectTypeBuilder.propertyAware(managedObject.isProperties());
			managedObjectTypeBuilder.tracked(managedObject.isTracked());
			managedObjectTypeBuilder.superType(managedObject.getExtends());
			managedObjectTypeBuilder.description(managedObject.getDescription());
			managedObjectTypeBuilder.setDeprecated(managedObject.isDeprecated());

			final CodegenerationType codeGeneration = managedObject.getCodegeneration();
			if (codeGeneration != null)
			{
				managedObjectTypeBuilder.codeGeneration().generate(codeGeneration.isGenerate())
						.className(codeGeneration.getClazz());
			}

			final ManagedObjectPersistenceType persistence = managedObject.getPersistence();
			// The persistence builder is fetched even when there is no persistence element,
			// because populateIndexes below adds modifier-derived indexes to it.
			final ManagedObjectPersistenceBuilder persistenceBuilder = managedObjectTypeBuilder.persistence();
			if (persistence != null)
			{
				populateManagedObjectPersistence(persistenceBuilder, persistence);
			}

			if (managedObject.getTraits() != null)
			{
				for (final String traitLocation : managedObject.getTraits().getTrait())
				{
					managedObjectTypeBuilder.addTrait(traitLocation);
				}
			}

			if (managedObject.getAttributes() != null)
			{

				// LinkedHashMap keeps the declaration order; duplicate attribute names are rejected
				final Map<String, List<AttributeType>> attrList = new LinkedHashMap<String, List<AttributeType>>();

				// The map is created per definition, so duplicates are detected only within one
				// definition. A second attribute with the same name throws ATT_QLF_DUP with the
				// attribute name, object code and extension.
				for (final AttributeType attribute : managedObject.getAttributes().getAttribute())
				{
					if (attrList.get(attribute.getName()) == null)
					{
						attrList.put(attribute.getName(), Arrays.asList(attribute));
					}
					else
					{
						throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_QLF_DUP,
								attribute.getName(), managedObject.getCode(), declaredExtension);
					}

				}

				for (final Map.Entry<String, List<AttributeType>> entry : attrList.entrySet())
				{
					// Each list holds exactly one element here, so that element supplies the name
					// and type for the attribute builder.
					final AttributeType baseAttribute = entry.getValue().get(0);
					final AttributeBuilder attributeBuilder = managedObjectTypeBuilder.attribute(baseAttribute.getName(),
							baseAttribute.getType());

					for (final AttributeType attribute : entry.getValue())
					{
						populateAttribute(attributeBuilder, attribute);
						// Index creation reads the persistence name set earlier by
						// populateManagedObjectPersistence, so this step must come after it.
						populateIndexes(persistenceBuilder, attribute, managedObject);
					}

				}

			}

			if (managedObject.getPk() != null)
			{
				for (final PkAttributeType pkType : managedObject.getPk().getAttribute())
				{
					managedObjectTypeBuilder.primaryKey(pkType.getName());
				}
			}

			if (managedObject.getVersionattribute() != null)
			{
				final VersionAttributeType versionAttribute = managedObject.getVersionattribute();
				// A non-null default value is passed on as its toString form; an absent default
				// stays null.
				managedObjectTypeBuilder.version(versionAttribute.getName(),
						versionAttribute.getDefaultvalue() != null ? versionAttribute.getDefaultvalue().toString() : null);
			}

		}
	}

	/**
	 * Copies the table name and the partOfOnly and cacheable flags, then creates one index builder
	 * per declared index with its attributes and sort orders.
	 */
	private void populateManagedObjectPersistence(final ManagedObjectPersistenceBuilder persistenceBuilder,
			final ManagedObjectPersistenceType persistence)
	{
		persistenceBuilder.name(persistence.getName()).partOfOnly(persistence.isPartOfOnly())
				.cacheable(persistence.isCacheable());

		if (persistence.getIndex() != null && !persistence.getIndex().isEmpty())
		{
			for (final IndexType indexType : persistence.getIndex())
			{
				final IndexBuilder indexBuilder = persistenceBuilder.index(indexType.getName());
				for (final IndexAttributeType indexAttributeType : indexType.getAttribute())
				{
					IndexAttribute.SortOrder sortOrder;
					if (indexAttributeType.getOrder() == null)
					{
						sortOrder = null;
					}
					else
					{
						// The order string is uppercased before valueOf, so case in the XML does
						// not matter. A string matching no SortOrder constant makes valueOf throw
						// IllegalArgumentException.
						sortOrder = IndexAttribute.SortOrder.valueOf(indexAttributeType.getOrder().toUpperCase());
					}
					indexBuilder.attribute(indexAttributeType.getName(), sortOrder);
				}
				// Boolean.TRUE.equals treats a missing unique flag the same as false.
				if (Boolean.TRUE.equals(indexType.isUnique()))
				{
					indexBuilder.unique();
				}
			}
		}


	}

	/**
	 * Derives single-column indexes from attribute modifiers. For example, persistence name
	 * "products" and attribute "sku" give "UX_products_sku" when unique and "IDX_products_sku"
	 * when indexed. Unique wins, so an attribute flagged both unique and indexed gets only the
	 * unique index.
	 */
	private void populateIndexes(final ManagedObjectPersistenceBuilder persistenceBuilder,
			final AttributeType attribute, final ManagedobjectType manageObject)
	{
		final ModifiersType modifiers = attribute.getModifiers();
		if (modifiers != null)
		{
			// Falls back to the managed object code when no persistence name was set.
			final String name = persistenceBuilder.getName() != null ? persistenceBuilder.getName() : manageObject.getCode();

			if (Boolean.TRUE.equals(modifiers.isUnique()))
			{
				final IndexBuilder indexBuilder = persistenceBuilder.index("UX_" + name + "_" + attribute.getName());
				indexBuilder.attribute(attribute.getName());
				indexBuilder.unique();
			}
			else if (Boolean.TRUE.equals(modifiers.isIndexed()))
			{
				final IndexBuilder indexBuilder = persistenceBuilder.index("IDX_" + name + "_" + attribute.getName());
				indexBuilder.attribute(attribute.getName());
			}
		}
	}

	/**
	 * The steps run in order: description and default, persistence, localized flag, constraints,
	 * modifiers, relations, deprecation, and finally the length defaults, which depend on the
	 * earlier steps.
	 */
	private void populateAttribute(final AttributeBuilder attributeBuilder, final AttributeType attribute)
	{
		attributeBuilder.description(attribute.getDescription());
		attributeBuilder.defaultValue(attribute.getDefaultvalue());

		final AttributePersistenceType attPersistence = attribute.getPersistence();
		if (attPersistence != null)
		{
			final AttributePersistenceBuilder apb = attributeBuilder.persistence();
			apb.name(attPersistence.getName());
			// The type string is uppercased and resolved through LargeValueType.valueOf, which
			// throws for an unknown name; an absent type stays null.
			apb.type(attPersistence.getType() != null ? AttributePersistence.LargeValueType.valueOf(attPersistence.getType()
					.toUpperCase()) : null);
			// Length and precision are converted to Integer when present; an absent value stays
			// null.
			apb.length(attPersistence.getLength() != null ? Integer.valueOf(attPersistence.getLength().intValue()) : null);
			apb.precision(attPersistence.getPrecision() != null ? Integer.valueOf(attPersistence.getPrecision().intValue()) : null);
		}

		final AttributeModifierBuilder modifierBuilder = attributeBuilder.modifiers();
		modifierBuilder.localized(attribute.isLocalized());
		if (attribute.getConstraints() != null)
		{
			for (final Constraint constraint : attribute.getConstraints().getConstraint())
			{
				// A NotNull from javax.validation.constraints becomes the mandatory modifier
				// instead of a constraint. NotNull from any other package, and every other
				// constraint, is passed through unchanged.
				if (NotNull.class.getSimpleName().equals(constraint.getType())
						&& "javax.validation.constraints".equals(constraint.getPackage()))
				{
					modifierBuilder.mandatory(Boolean.TRUE);
				}
				else
				{
					attributeBuilder.constraint(constraint.getPackage(), constraint.getType(), constraint.getValues());
				}
			}
		}


		// populateModifier calls mandatory again with the modifiers element's own value, and it
		// runs after the NotNull mapping above.
		if (attribute.getModifiers() != null)
		{
			populateModifier(attribute, modifierBuilder);
		}

		if (attribute.getRelation() != null)
		{
			populateRelation(attributeBuilder, attribute);
		}

		attributeBuilder.setDeprecated(attribute.isDeprecated());

		// Runs last so it sees the persistence type, the length and any Size constraint already
		// set above.
		handleAttributeLength(attributeBuilder);

	}

	/**
	 * For array-like types without a large value type, guarantees a column length and a matching
	 * Size bound. For example, a byte[] attribute with no length gets DEFAULT_ARRAY_LENGTH and a
	 * Size constraint "max=" followed by that length.
	 */
	private void handleAttributeLength(final AttributeBuilder attributeBuilder)
	{
		final AttributePersistenceBuilder apb = attributeBuilder.persistence();

		// A type counts as array-like if its name contains "[" or is a key in ARRAY_TYPE_MAPPING.
		// An explicit large value type excludes it.
		final boolean classWithLength = apb.getType() == null
				&& (attributeBuilder.getType().contains("[") || BuilderConstants.ARRAY_TYPE_MAPPING.containsKey(attributeBuilder.getType()));

		if (classWithLength && apb.getLength() == null)
		{
			// default length for array and class types
			apb.length(Integer.valueOf(BuilderConstants.DEFAULT_ARRAY_LENGTH), false);
		}

		// Skipped when a javax.validation Size constraint already exists, so an explicitly
		// declared Size keeps its own bounds.
		if (classWithLength
				&& apb.getLength() != null
				&& !attributeBuilder.hasConstraint("javax.validation.constraints", Size.class.getSimpleName()))
		{
			attributeBuilder.constraint("javax.validation.constraints", Size.class.getSimpleName(),
					"max=" + apb.getLength());
		}

	}

	/**
	 * One2many and many2many are checked independently. Within many2many, a counterpart takes
	 * precedence over mappedBy.
	 */
	private void populateRelation(final AttributeBuilder attributeBuilder, final AttributeType attribute)
	{
		if (attribute.getRelation().getOne2Many() != null)
		{
			attributeBuilder.one2many(attribute.getRelation().getOne2Many().getMappedBy());
		}

		if (attribute.getRelation().getMany2Many() != null)
		{
			if (attribute.getRelation().getMany2Many().getCounterpart() != null)
			{
				attributeBuilder.many2many(true, attribute.getRelation().getMany2Many().getCounterpart());
			}
			else
			{
				attributeBuilder.many2many(attribute.getRelation().getMany2Many().getMappedBy());
			}
		}
	}

	/**
	 * Copies every modifier flag. An attribute named like ManagedObject.ID is always made final,
	 * whatever its declared final flag says.
	 */
	private void populateModifier(final AttributeType attribute, final AttributeModifierBuilder modifierBuilder)
	{
		modifierBuilder.mandatory(attribute.getModifiers().isMandatory());
		modifierBuilder.partOf(attribute.getModifiers().isPartof());
		modifierBuilder.unique(attribute.getModifiers().isUnique());
		modifierBuilder.indexed(attribute.getModifiers().isIndexed());
		modifierBuilder.tracked(attribute.getModifiers().isTracked());
		modifierBuilder.generated(attribute.getModifiers().isGenerated());

		if (ManagedObject.ID.name().equals(attribute.getName()))
		{
			modifierBuilder.setFinal(Boolean.TRUE);
		}
		else
		{
			modifierBuilder.setFinal(attribute.getModifiers().isFinal());
		}
	}

	/**
	 * Exposes the resolver held by the builder, which value type builders register with on
	 * construction.
	 */
	public BuilderResolver getResolver()
	{
		return builder.getResolver();
	}


}
