/*
 * Collects the definition of one managed object type (flags, traits, attributes, primary key names
 * and super type code) and turns it into a ManagedObjectType in the two phases of the base class.
 * createData builds the object with the property aware and tracked flags resolved along the super
 * type chain. updateData then wires the super types, declared and inherited attributes, all
 * subtypes, primary keys, and the persistence and code generation data. Super types and subtypes
 * are found by code through the shared resolver, where the constructor registers each builder.
 * updateData reads getCreatedData of other builders, so their creation phase must already have
 * run.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ManagedObjectTypeBuilder extends AbstractCreationAwareBuilder<ManagedObjectType>
{

	/**
	 * Code of the root type: every other type gets it as its default super type, and the super
	 * type walk in updateData stops when it reaches it.
	 */
	static final String ROOT_CODE = "ManagedObject";

	private static final String VERSION_TYPE = "Long";
	private final String extensionName;
	private final String typeCode;

	/**
	 * Null means not set on this type, so the value is inherited; createData overwrites it with
	 * the resolved value, so later reads from subtypes see a definite flag.
	 */
	private Boolean propertyAware;
	private boolean abstractFlag;
	/**
	 * Null means not set; resolveTrackedFlag then takes the nearest ancestor's value, or false.
	 */
	private Boolean tracked;
	private String description;
	/**
	 * Attribute names declared as primary key; they may name attributes of this type or of any
	 * super type, and retrievePrimaryKeys looks them up along the chain.
	 */
	private final List<String> pkAttributes = new ArrayList<String>();

	private final CodeGenerationBuilder codeGenerationBuilder;
	private final ManagedObjectPersistenceBuilder persistenceBuilder;
	private String superType;
	private final Collection<AttributeBuilder> attributeBuilders;
	private final Collection<String> traits;
	private boolean deprecated;

	public ManagedObjectTypeBuilder(final TypeSystemBuilder parent, final String extensionName, final String rootPackage,
			final String typeCode)
	{
		super(parent);
		this.extensionName = extensionName;
		this.typeCode = typeCode;
		this.codeGenerationBuilder = new CodeGenerationBuilder(this, rootPackage, typeCode);
		this.persistenceBuilder = new ManagedObjectPersistenceBuilder(this, extensionName, typeCode);
		this.traits = new LinkedList<String>();
		this.attributeBuilders = new LinkedList<AttributeBuilder>();

		// A null code leaves the super type null; the root type itself keeps none, which ends
		// every super type chain.
		if ((typeCode != null) && (!ROOT_CODE.equals(typeCode)))
		{
			superType = ROOT_CODE;
		}
		// Registering here makes the builder reachable by code for the super type, subtype and
		// primary key lookups of other builders.
		getResolver().registerManagedObject(this);
	}

	public String getExtensionName()
	{
		return extensionName;
	}

	public ManagedObjectTypeBuilder abstractFlag(final Boolean abstractFlag)
	{
		// A null argument keeps the previous value, as in tracked, propertyAware and description
		// (which also ignores empty text).
		if (abstractFlag != null)
		{
			this.abstractFlag = abstractFlag;
		}
		return this;
	}

	public ManagedObjectTypeBuilder tracked(final Boolean tracked)
	{
		if (tracked != null)
		{
			this.tracked = tracked;
		}
		return this;
	}

	public ManagedObjectTypeBuilder description(final String description)
	{
		if ((description != null) && (!description.isEmpty()))
		{
			this.description = description;
		}
		return this;
	}

	public ManagedObjectTypeBuilder superType(final String superType)
	{
		// Null is ignored, and the root type can never be given a super type this way; extendsType
		// below sets the field without either check.
		if (superType != null && !ROOT_CODE.equals(typeCode))
		{
			this.superType = superType;
		}
		return this;
	}

	public CodeGenerationBuilder codeGeneration()
	{
		return codeGenerationBuilder;
	}

	public ManagedObjectPersistenceBuilder persistence()
	{
		return persistenceBuilder;
	}

	public ManagedObjectTypeBuilder persistence(final String name)
	{
		persistenceBuilder.name(name);
		return this;
	}

	public Collection<String> getTraits()
	{
		return traits;
	}

	public ManagedObjectTypeBuilder addTrait(final String trait)
	{
		// Null or empty traits are skipped; a repeated trait fails with MOB_TRAIT_DUP, and the
		// list keeps insertion order.
		if ((trait != null) && (!trait.isEmpty()))
		{
			if (traits.contains(trait))
			{
				throw new TypeSystemValidationException(CODE.MOB_TRAIT_DUP, typeCode, trait, extensionName);
			}
			traits.add(trait);
		}
		return this;
	}

	public AttributeBuilder attribute(final String attributeName, final String attributeType)
	{
		// Each call appends a new attribute builder to the declared attributes, in call order.
		final AttributeBuilder builder = new AttributeBuilder(this, extensionName, attributeName, attributeType, typeCode);
		attributeBuilders.add(builder);
		return builder;
	}

	public ManagedObjectTypeBuilder primaryKey(final String attributeName)
	{
		// Only duplicates are checked here; whether the name exists in this type or a super type
		// is checked in validatePkInSuperTypes during updateData.
		if (pkAttributes.contains(attributeName))
		{
			throw new TypeSystemValidationException(CODE.ATT_PK_DUP, typeCode, attributeName, extensionName);
		}
		else
		{
			pkAttributes.add(attributeName);
		}
		return this;
	}

	public AttributeBuilder version(final String attributeName, final String defaultValue)
	{
		// Version attributes always have type Long and carry the version modifier; the default
		// value is applied only when one is given.
		final AttributeBuilder builder = new AttributeBuilder(this, extensionName, attributeName, VERSION_TYPE, typeCode);
		builder.modifiers().version();
		if (defaultValue != null)
		{
			builder.defaultValue(defaultValue);
		}
		attributeBuilders.add(builder);
		return builder;
	}

	public String getCode()
	{
		return typeCode;
	}

	public String getSuperType()
	{
		return superType;
	}

	public boolean isAbstract()
	{
		return abstractFlag;
	}

	@Override
	public String toString()
	{
		return "Builder " + typeCode + "(" + super.toString() + ")";
	}

	@Override
	protected ManagedObjectType createData()
	{
		// Declared attributes named as primary key get the flag at creation time; names that match
		// only ancestor attributes are handled by retrievePrimaryKeys.
		for (final AttributeBuilder attributeBuilder : attributeBuilders)
		{
			if (pkAttributes.contains(attributeBuilder.getAttributeName()))
			{
				attributeBuilder.primaryKey();
			}
		}
		// Stores the resolved value, so isPropertyAware and subtypes that resolve through this
		// builder see the effective flag.
		propertyAware = resolvePropertyAwareFlag();
		return new ManagedObjectType(extensionName, typeCode, description, abstractFlag, propertyAware, resolveTrackedFlag(),
				deprecated, traits);
	}

	/**
	 * Resolves the property aware flag: if it is not set on this type, it is taken from the parent types, which are
	 * checked recursively. A sub-type may not switch it off when a parent has it switched on.
	 * 
	 * @return the property aware flag
	 */
	protected boolean resolvePropertyAwareFlag()
	{
		final ManagedObjectTypeBuilder parentBuilder = getBuilder4SuperType(this);
		Boolean parentPropertyAware = null;
		if (parentBuilder != null)
		{
			parentPropertyAware = parentBuilder.resolvePropertyAwareFlag();
		}

		if (propertyAware == null)
		{
			if (parentPropertyAware != null)
			{
				return parentPropertyAware;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Example: the parent resolves to true and this type sets false, so PROP_REDEF is
			// thrown; parent true with this type true, or parent false with this type either
			// value, both pass.
			if (parentPropertyAware != null && Boolean.TRUE.equals(parentPropertyAware)
					&& Boolean.FALSE.equals(propertyAware))
			{
				throw new TypeSystemValidationException(CODE.PROP_REDEF, typeCode, parentBuilder.typeCode);
			}
			return propertyAware;
		}
	}

	/**
	 * An unset value is inherited from the nearest ancestor that sets one; a chain with none, or a
	 * type without a resolvable super type, yields false.
	 */
	protected boolean resolveTrackedFlag()
	{
		if (tracked == null)
		{
			final ManagedObjectTypeBuilder builder = getBuilder4SuperType(this);
			return (builder != null) && builder.resolveTrackedFlag();
		}
		else
		{
			return tracked;
		}
	}

	@Override
	protected void updateData(final ManagedObjectType managedObject)
	{

		final Collection<Attribute> declaredAttributes = new ArrayList<Attribute>();
		for (final AttributeBuilder attributeBuilder : attributeBuilders)
		{
			declaredAttributes.add(attributeBuilder.getCreatedData());
		}

		final ManagedObjectTypeBuilder superTypeBuilder = getBuilder4SuperType(this);
		final ManagedObjectType superType = superTypeBuilder != null ? superTypeBuilder.getCreatedData() : null;

		/* InheritedAttributes */
		final List<ManagedObjectTypeBuilder> superTypes = new ArrayList<ManagedObjectTypeBuilder>();
		ManagedObjectTypeBuilder builder = this;
		// Walks up from this type and adds each ancestor up to and including the root; for the
		// root type itself the list stays empty. Every chain must reach a registered root type.
		while (!(ROOT_CODE.equals(builder.typeCode)))
		{
			builder = getBuilder4SuperType(builder);
			superTypes.add(builder);
		}

		// Example: for C extends B extends ManagedObject the walk gives [B, ManagedObject], which
		// is reversed to [ManagedObject, B], so inherited attributes are listed root first.
		Collections.reverse(superTypes);

		final List<ManagedObjectType> superTypesReferences = new ArrayList<ManagedObjectType>();
		for (final ManagedObjectTypeBuilder superTypeEntry : superTypes)
		{
			superTypesReferences.add(superTypeEntry.getCreatedData());
		}

		validatePersistenceInfoExists(superTypes);
		final List<Attribute> inheritedAttributes = retrieveInheritedAttributeReferences(superTypesReferences);

		/* SubTypes */
		final List<ManagedObjectType> subTypes = retrieveSubtypeReferences(typeCode);
		final List<ManagedObjectType> allSubTypes = new ArrayList<ManagedObjectType>();
		// Fills allSubTypes with every descendant: the direct subtypes first, then, recursively,
		// the subtypes of each.
		retrieveAllSubtypeReferences(subTypes, allSubTypes);
		final List<ManagedObjectType> allNonAbstractSubTypes = new ArrayList<ManagedObjectType>();
		for (final ManagedObjectType node : allSubTypes)
		{
			if (!node.isAbstract())
			{
				allNonAbstractSubTypes.add(node);
			}
		}

		/* primary keys */
		final Collection<Attribute> primaryKeys = retrievePrimaryKeys(new HashSet<String>());
		validatePkInSuperTypes(primaryKeys);

		managedObject.updateReferences(superType, declaredAttributes, inheritedAttributes, primaryKeys, subTypes, //
				superTypesReferences, persistenceBuilder.getCreatedData(), codeGenerationBuilder.getCreatedData(), allSubTypes,
				allNonAbstractSubTypes);
	}

	/**
	 * Runs only when this type declares primary key names. Every key collected along the chain
	 * must be one of those names, otherwise MOB_PK_SUBTYPE is thrown; each name must also be
	 * found, otherwise MOB_PK_IDX_ATTR lists the missing ones. Example: names [a, b] with only a
	 * found along the chain reports [b].
	 */
	private void validatePkInSuperTypes(final Collection<Attribute> primaryKeys)
	{
		if (pkAttributes.isEmpty())
		{
			return; //simple case: not used
		}
		final Set<String> missingPkAttributes = new HashSet<String>(pkAttributes);
		for (final Attribute attribute : primaryKeys)
		{
			if (pkAttributes.contains(attribute.getName()))
			{
				missingPkAttributes.remove(attribute.getName());
			}
			else
			{
				throw new TypeSystemValidationException(CODE.MOB_PK_SUBTYPE, typeCode);
			}
		}
		if (!missingPkAttributes.isEmpty())
		{
			throw new TypeSystemValidationException(CODE.MOB_PK_IDX_ATTR, missingPkAttributes.toString());
		}
	}


	/**
	 * Adds this type's names to the set, takes the matching declared attributes and removes each
	 * name found, then recurses into the super type with what remains. An ancestor's attribute is
	 * therefore used only when no closer type declares that name, and names from an ancestor's
	 * pkAttributes join the set at that ancestor's level.
	 */
	private Collection<Attribute> retrievePrimaryKeys(final Set<String> missingPkAttributes)
	{
		final Collection<Attribute> result = new ArrayList<Attribute>();
		missingPkAttributes.addAll(pkAttributes);
		for (final AttributeBuilder attrBuilder : getAttributeBuilders())
		{
			if (missingPkAttributes.contains(attrBuilder.getAttributeName()))
			{
				result.add(attrBuilder.getCreatedData());
				attrBuilder.primaryKey(); //always set the flag so the PK property is inherited to subtypes
				missingPkAttributes.remove(attrBuilder.getAttributeName());
			}
			//DO NOT BREAK EARLIER, can't as long as result set is not complete
		}
		final ManagedObjectTypeBuilder superTypeBuilder = getResolver().getManagedObject(superType);
		if (superTypeBuilder != null)
		{
			result.addAll(superTypeBuilder.retrievePrimaryKeys(missingPkAttributes));
		}
		return result;
	}

	/**
	 * Checks the root first, then each type down to this one, stopping at the first type with
	 * persistence defined; meeting a non-abstract type before that fails with MOB_PST_MIS,
	 * reported for this type. Example: an abstract root without persistence, then an abstract B
	 * with it, lets C pass; if B is not abstract and has none, it fails.
	 */
	private void validatePersistenceInfoExists(final List<ManagedObjectTypeBuilder> superTypes)
	{
		final List<ManagedObjectTypeBuilder> superTypesAndMe = new ArrayList<ManagedObjectTypeBuilder>(superTypes);
		superTypesAndMe.add(this);
		for (final ManagedObjectTypeBuilder builder : superTypesAndMe)
		{
			if (builder.persistenceBuilder.isPersistenceDefined())
			{
				break;
			}
			if (!builder.abstractFlag)
			{
				throw new TypeSystemValidationException(CODE.MOB_PST_MIS, typeCode, extensionName);
			}
		}
	}

	private ManagedObjectTypeBuilder getBuilder4SuperType(final ManagedObjectTypeBuilder builder)
	{
		return ResolverUtil.resolveSuperType(builder.getSuperType(), builder.getCode(), builder.getExtensionName(),
				getResolver());
	}

	/**
	 * Collects the declared attributes of each given super type in list order, finding each type's
	 * builder again by code through the resolver.
	 */
	private List<Attribute> retrieveInheritedAttributeReferences(final List<ManagedObjectType> superTypesReferences)
	{
		final List<Attribute> inheritedAttributeReferences = new ArrayList<Attribute>();
		for (final ManagedObjectType type : superTypesReferences)
		{
			final ManagedObjectTypeBuilder superTypeBuilder = getResolver().getManagedObject(type.getTypeCode());
			for (final AttributeBuilder declared : superTypeBuilder.attributeBuilders)
			{
				inheritedAttributeReferences.add(declared.getCreatedData());
			}
		}
		return inheritedAttributeReferences;
	}

	private List<ManagedObjectType> retrieveSubtypeReferences(final String typeCode)
	{
		final List<ManagedObjectType> result = new ArrayList<ManagedObjectType>();
		for (final ManagedObjectTypeBuilder typeBuilder : getResolver().getManagedObjects())
		{
			// Only direct subtypes match, by exact super type code, among every registered
			// builder.
			if (typeCode.equals(typeBuilder.getSuperType()))
			{
				result.add(typeBuilder.getCreatedData());
			}
		}
		return result;
	}


	private void retrieveAllSubtypeReferences(final List<ManagedObjectType> subTypesReferences,
			final List<ManagedObjectType> allSubTypesReferences)
	{
		allSubTypesReferences.addAll(subTypesReferences);
		for (final ManagedObjectType node : subTypesReferences)
		{
			final List<ManagedObjectType> subTypes = retrieveSubtypeReferences(node.getTypeCode());
			retrieveAllSubtypeReferences(subTypes, allSubTypesReferences);
		}
	}

	public AttributeBuilder getAttributeBuilder(final String attributeName)
	{
		for (final AttributeBuilder builder : attributeBuilders)
		{
			// Returns the first declared attribute of that name whose enclosing type is this type,
			// or null; inherited attributes are not searched.
			if (builder.getAttributeName().equals(attributeName) && builder.getEnclosingType().equals(getCode()))
			{
				return builder;
			}
		}
		return null;
	}

	public boolean isPropertyAware()
	{
		// Unboxes the Boolean, so it throws NullPointerException before createData unless
		// propertyAware was set with a non-null value.
		return propertyAware;
	}

	public ManagedObjectTypeBuilder propertyAware(final Boolean propertyAware)
	{
		if (propertyAware != null)
		{
			this.propertyAware = propertyAware;
		}
		return this;
	}

	public ManagedObjectTypeBuilder persistenceName(final String name)
	{
		persistence(name);
		return this;
	}

	public ManagedObjectTypeBuilder partOfOnly()
	{
		persistence().partOfOnly(true);
		return this;
	}

	public ManagedObjectTypeBuilder extendsType(final String superType)
	{
		// Unlike superType, this also accepts null and also applies to the root type.
		this.superType = superType;
		return this;
	}

	public IndexBuilder uniqueIndex(final String name)
	{
		final IndexBuilder index = persistence().index(name);
		index.unique();
		return index;
	}

	public IndexBuilder index(final String name)
	{
		return persistence().index(name);
	}

	/**
	 * @return the attributeBuilders
	 */
	public Collection<AttributeBuilder> getAttributeBuilders()
	{
		return attributeBuilders;
	}

	public ManagedObjectPersistenceBuilder getPersistenceBuilder()
	{
		return persistenceBuilder;
	}
	
	
	public boolean isDeprecated() {
		return deprecated;
	}
	
	public void setDeprecated(boolean b) {
		this.deprecated = b;
	}

}
