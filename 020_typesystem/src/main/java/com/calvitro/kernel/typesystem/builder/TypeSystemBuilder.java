/*
 * Collects enumeration, value type and managed object builders and assembles them into a
 * DefaultTypeSystem. build runs the inherited create phase and has the resolver build its
 * reference map. It then runs the update phase that wires each type, resolves attribute references
 * and relations through that map, and validates the result. Child builders get this builder as
 * parent and share its resolver. The rootpackage and extension values serve as defaults for the
 * short factory methods, so they must be set before those are called.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.DefaultTypeSystem;
import com.calvitro.kernel.typesystem.TypeDefinitionRegistry;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TypeSystemBuilder extends AbstractCreationAwareBuilder<DefaultTypeSystem>
{

	private final Collection<EnumerationTypeBuilder> enumerations;
	private final Collection<ValueTypeBuilder> valueTypes;
	private final Collection<ManagedObjectTypeBuilder> managedObjects;

	private final Collection<AtomicType> atomicTypes;
	private String rootpackage;
	private String extensionName;

	public TypeSystemBuilder(final BuilderResolver resolver)
	{
		super(resolver);
		// Hash sets give no defined iteration order, so types reach updateReferences in an
		// unspecified order.
		this.enumerations = new HashSet<EnumerationTypeBuilder>();
		this.valueTypes = new HashSet<ValueTypeBuilder>();
		this.managedObjects = new HashSet<ManagedObjectTypeBuilder>();
		this.atomicTypes = resolver.getAtomicTypes();

	}

	public TypeSystem build()
	{
		// updateRelations reads the map built right after creation, and validate reads the created
		// type system, so these steps must keep this order.
		create();
		getResolver().createReferenceMap();
		final DefaultTypeSystem ts = update();
		updateRelations();
		validate();
		return ts;
	}

	public EnumerationTypeBuilder enumeration(final String extensionName, final String rootPackage, final String code)
	{
		final EnumerationTypeBuilder builder = new EnumerationTypeBuilder(this, extensionName, rootPackage, code);
		enumerations.add(builder);
		return builder;
	}

	public EnumerationTypeBuilder enumeration(final String code)
	{
		return enumeration(extensionName, rootpackage, code);
	}

	public ValueTypeBuilder valueType(final String extensionName, final String rootPackage, final String code)
	{
		// An existing value type builder registered under this code is reused and added to this
		// builder's set instead of a second one being created.
		if (code != null && getResolver().getValueType(code) != null)
		{
			final ValueTypeBuilder builder = getResolver().getValueType(code);
			valueTypes.add(builder);
			return builder;
		}
		else
		{
			final ValueTypeBuilder builder = new ValueTypeBuilder(this, extensionName, rootPackage, code);
			valueTypes.add(builder);
			return builder;
		}
	}

	public ValueTypeBuilder valueType(final String code)
	{
		return valueType(extensionName, rootpackage, code);
	}

	public ManagedObjectTypeBuilder managedObject(final String extensionName, final String rootPackage, final String code)
	{
		// There is no reuse here, unlike valueType: each call creates a builder, which registers
		// itself with the resolver in its constructor.
		final ManagedObjectTypeBuilder builder = new ManagedObjectTypeBuilder(this, extensionName, rootPackage, code);
		managedObjects.add(builder);
		return builder;
	}

	public ManagedObjectTypeBuilder managedObject(final String code)
	{
		return managedObject(extensionName, rootpackage, code);
	}

	@Override
	protected DefaultTypeSystem createData()
	{
		return new DefaultTypeSystem();
	}

	@Override
	protected void updateData(final DefaultTypeSystem collectedData)
	{
		final Collection<EnumerationType> enumerationsTypes = new ArrayList<EnumerationType>();
		for (final EnumerationTypeBuilder builder : enumerations)
		{
			enumerationsTypes.add(builder.getCreatedData());
		}

		final Collection<ValueType> valueTypesCollection = new ArrayList<ValueType>();
		for (final ValueTypeBuilder builder : valueTypes)
		{
			valueTypesCollection.add(builder.getCreatedData());
		}

		final Collection<ManagedObjectType> managedObjectsTypes = new ArrayList<ManagedObjectType>();
		for (final ManagedObjectTypeBuilder builder : managedObjects)
		{
			managedObjectsTypes.add(builder.getCreatedData());
		}

		collectedData.updateReferences(enumerationsTypes, valueTypesCollection, managedObjectsTypes, atomicTypes);
	}

	public void updateRelations()
	{
		final Map<String, AbstractTypeSystemType> references = getResolver().getReferenceMap();
		for (final AbstractTypeSystemType type : references.values())
		{
			// Managed object attributes get both references and relations resolved; value type
			// attributes get only references.
			if (type instanceof ManagedObjectType)
			{
				for (final Attribute attribute : ((ManagedObjectType) type).getAttributes())
				{
					attribute.updateReferences(references);
					attribute.updateRelations(references);
				}
			}
			if (type instanceof ValueType)
			{
				for (final Attribute attribute : ((ValueType) type).getAttributes())
				{
					attribute.updateReferences(references);
				}
			}
		}
	}

	public void validate()
	{
		// Iterates every managed object registered in the resolver, not only those added through
		// this builder; a unique attribute in a type whose persistence resolves to part-of-only
		// fails with PARTOFONLY_AND_UNIQUE.
		for (final ManagedObjectTypeBuilder type : getResolver().getManagedObjects())
		{
			final boolean partOfOnly = type.getPersistenceBuilder().resolvePartOfOnlyAttribute();
			for (final AttributeBuilder attribute : type.getAttributeBuilders())
			{
				attribute.validate();
				if (partOfOnly && attribute.modifiers().isUnique())
				{
					throw new TypeSystemValidationException(CODE.PARTOFONLY_AND_UNIQUE);
				}
			}
		}

		// Reads created data, so validate must run after creation.
		for (final ManagedObjectType managedObjectType : getCreatedData().getManagedObjectTypes())
		{
			validateUniqueSingleIndexes(managedObjectType);
		}

		for (final ValueTypeBuilder valueTypeBuilder : getResolver().getValueTypes())
		{
			valueTypeBuilder.validate();
		}
	}

	public TypeSystemBuilder rootpackage(final String rootpackage)
	{

		this.rootpackage = rootpackage;

		TypeDefinitionRegistry.validateRootPackageName(rootpackage);
		return this;
	}

	/**
	 * Default extension name for the short factory methods; unlike rootpackage it is not
	 * validated.
	 */
	public void extension(final String extensionName)
	{
		this.extensionName = extensionName;
	}

	/**
	 * Only indexes with exactly one attribute are checked against every other index of the type.
	 * Example: idx1(code) and idx2(code) fail with MOB_IDX_ATTR_DUP naming code, while idx1(code)
	 * and idx2(code, name) pass because their attribute lists differ.
	 */
	private void validateUniqueSingleIndexes(final ManagedObjectType managedObjectType)
	{
		final List<Index> indexes = managedObjectType.getPersistenceInfo().getIndexes();

		for (final Index index : indexes)
		{
			if (index.getAttributes().size() == 1)
			{
				for (final Index otherIndex : indexes)
				{
					if (!index.equals(otherIndex) && index.getAttributes().equals(otherIndex.getAttributes()))
					{
						throw new TypeSystemValidationException(CODE.MOB_IDX_ATTR_DUP, managedObjectType.getTypeCode(), index
								.getAttributes().get(0).getAttributeName()); //The index is valid as long as two indexes contain different attributes
					}
				}
			}
		}
	}
}
