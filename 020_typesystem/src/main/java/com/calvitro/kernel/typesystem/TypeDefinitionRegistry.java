package com.calvitro.kernel.typesystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;
import com.calvitro.kernel.typesystem.builder.JaxbWrapper;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.calvitro.kernel.typesystem.xml.EnumerationType;
import com.calvitro.kernel.typesystem.xml.EnumerationsType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectsType;
import com.calvitro.kernel.typesystem.xml.Types;
import com.calvitro.kernel.typesystem.xml.ValuetypeType;
import com.calvitro.kernel.typesystem.xml.ValuetypesType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.SourceVersion;

/**
 * Collects the type definitions of all extensions by type code. Each code has one base definition, which gives the
 * declaring extension and the package, and any number of mixin definitions (<code>mixin="true"</code>) from other
 * extensions that add to it. The definitions of a code are returned base first, then the mixins in the order they were
 * registered.
 */
public class TypeDefinitionRegistry
{
	private final Definitions<EnumerationType> enumerations = new Definitions<>(CODE.ENU_COD_DUP);
	private final Definitions<ValuetypeType> valueTypes = new Definitions<>(CODE.VAL_COD_DUP);
	private final Definitions<ManagedobjectType> managedObjects = new Definitions<>(CODE.MOB_COD_DUP);

	/**
	 * Checks that the given package is a dot-separated list of Java identifiers. A null package (not set) passes.
	 */
	public static void validateRootPackageName(final String rootPackage)
	{
		if (rootPackage == null)
		{
			return;
		}
		if (rootPackage.trim().isEmpty())
		{
			throw new TypeSystemValidationException(CODE.MOB_PKG_WRG1, rootPackage);
		}
		if (!SourceVersion.isName(rootPackage))
		{
			throw new TypeSystemValidationException(CODE.MOB_PKG_WRG2, rootPackage);
		}
	}

	/**
	 * Registers the definitions of the given files for the extension.
	 */
	public void registerExtension(final String extension, final Iterable<Types> types)
	{
		for (final Types definition : types)
		{
			final String packageName = definition.getPackage();
			validateRootPackageName(packageName);
			for (final EnumerationsType enumerationList : definition.getEnumerations())
			{
				for (final EnumerationType enumeration : enumerationList.getEnumeration())
				{
					enumerations.register(new JaxbWrapper<>(extension, packageName, enumeration, enumeration.getCode()),
							enumeration.isMixin());
				}
			}
			for (final ValuetypesType valueTypeList : definition.getValuetypes())
			{
				for (final ValuetypeType valueType : valueTypeList.getValuetype())
				{
					valueTypes.register(new JaxbWrapper<>(extension, packageName, valueType, valueType.getCode()),
							valueType.isMixin());
				}
			}
			for (final ManagedobjectsType managedObjectList : definition.getManagedobjects())
			{
				for (final ManagedobjectType managedObject : managedObjectList.getManagedobject())
				{
					registerManagedObject(new JaxbWrapper<>(extension, packageName, managedObject, managedObject.getCode()));
				}
			}
		}
	}

	/**
	 * Registers the types of an already built type system for the extension. Only what {@link JaxbWrapper} carries over
	 * from the model is registered.
	 */
	public void registerExtension(final String extension, final TypeSystem typeSystem)
	{
		for (final com.calvitro.kernel.typesystem.model.EnumerationType enumeration : typeSystem.getEnumerationTypes())
		{
			enumerations.register(new JaxbWrapper<EnumerationType>(extension, enumeration.getCodeGenerationInfo().getPackage(),
					enumeration, enumeration.getTypeCode()), false);
		}
		for (final ValueType valueType : typeSystem.getValueTypes())
		{
			valueTypes.register(new JaxbWrapper<ValuetypeType>(extension, valueType.getCodeGenerationInfo().getPackage(),
					valueType, valueType.getTypeCode()), false);
		}
		for (final ManagedObjectType managedObject : typeSystem.getManagedObjectTypes())
		{
			registerManagedObject(new JaxbWrapper<ManagedobjectType>(extension, managedObject.getCodeGenerationInfo().getPackage(),
					managedObject, managedObject.getTypeCode()));
		}
	}

	/**
	 * A mixin must obey the mixin rules on its own and against the base definition, whichever is registered first.
	 */
	private void registerManagedObject(final JaxbWrapper<ManagedobjectType> definition)
	{
		final boolean mixin = Boolean.TRUE.equals(definition.getType().isMixin());
		final String code = definition.getCode();
		if (mixin)
		{
			DomainObjectTypeValidator.validateMixinDefinition(definition);
			final JaxbWrapper<ManagedobjectType> base = managedObjects.bases.get(code);
			if (base != null)
			{
				DomainObjectTypeValidator.validateBaseVsMixinDefinition(base, definition);
			}
		}
		else
		{
			for (final JaxbWrapper<ManagedobjectType> existingMixin : managedObjects.mixins.get(code))
			{
				DomainObjectTypeValidator.validateBaseVsMixinDefinition(definition, existingMixin);
			}
		}
		managedObjects.register(definition, mixin);
	}

	public Collection<String> getEnumerationCodes()
	{
		return enumerations.getCodes();
	}

	public Collection<String> getValueTypeCodes()
	{
		return valueTypes.getCodes();
	}

	public Collection<String> getManagedObjectCodes()
	{
		return managedObjects.getCodes();
	}

	public String getExtensionForEnumeration(final String code)
	{
		return enumerations.getBase(code).getExtension();
	}

	public String getExtensionForValueType(final String code)
	{
		return valueTypes.getBase(code).getExtension();
	}

	public String getExtensionForManagedObject(final String code)
	{
		return managedObjects.getBase(code).getExtension();
	}

	public String getEnumerationPackage(final String code)
	{
		return enumerations.getBase(code).getPackageName();
	}

	public String getValueTypePackage(final String code)
	{
		return valueTypes.getBase(code).getPackageName();
	}

	public String getManagedObjectPackage(final String code)
	{
		return managedObjects.getBase(code).getPackageName();
	}

	public Collection<EnumerationType> getEnumDefinitions(final String code)
	{
		return enumerations.getDefinitions(code);
	}

	public Collection<ValuetypeType> getValueTypeDefinitions(final String code)
	{
		return valueTypes.getDefinitions(code);
	}

	public Collection<ManagedobjectType> getTypeDefinitions(final String code)
	{
		return managedObjects.getDefinitions(code);
	}

	/**
	 * The definitions of one kind of type, by code.
	 */
	private static class Definitions<T>
	{
		private final CODE duplicateCode;
		/**
		 * Holds every code in order of first registration, whether by a base or a mixin definition.
		 */
		private final Map<String, JaxbWrapper<T>> bases = new LinkedHashMap<>();
		private final ListMultimap<String, JaxbWrapper<T>> mixins = ArrayListMultimap.create();

		Definitions(final CODE duplicateCode)
		{
			this.duplicateCode = duplicateCode;
		}

		void register(final JaxbWrapper<T> definition, final boolean mixin)
		{
			final String code = definition.getCode();
			final JaxbWrapper<T> existing = bases.get(code);
			if (mixin)
			{
				if (!bases.containsKey(code))
				{
					bases.put(code, null);
				}
				mixins.put(code, definition);
			}
			else if (existing != null)
			{
				throw new TypeSystemValidationException(duplicateCode, code, definition.getExtension(), existing.getExtension());
			}
			else
			{
				bases.put(code, definition);
			}
		}

		Collection<String> getCodes()
		{
			return Collections.unmodifiableCollection(bases.keySet());
		}

		/**
		 * Throws IllegalArgumentException for a code that has only mixin definitions.
		 */
		JaxbWrapper<T> getBase(final String code)
		{
			final JaxbWrapper<T> base = bases.get(code);
			Preconditions.checkArgument(base != null, "No definition of %s found, only mixins: %s", code, mixinExtensions(code));
			return base;
		}

		List<T> getDefinitions(final String code)
		{
			final List<T> result = new ArrayList<>();
			result.add(getBase(code).getType());
			for (final JaxbWrapper<T> mixin : mixins.get(code))
			{
				result.add(mixin.getType());
			}
			return result;
		}

		private List<String> mixinExtensions(final String code)
		{
			final List<String> extensions = new ArrayList<>();
			for (final JaxbWrapper<T> mixin : mixins.get(code))
			{
				extensions.add(mixin.getExtension());
			}
			return extensions;
		}
	}
}
