/*
 * Static lookups over a BuilderResolver that find a type's super type builder and walk the super
 * type chain to find declared or inherited attribute builders.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;

public final class ResolverUtil
{
	private ResolverUtil()
	{

	}

	public static ManagedObjectTypeBuilder resolveSuperType(final String superTypeCode, final String typeCode,
			final String extensionName, final BuilderResolver resolver)
	{
		ManagedObjectTypeBuilder result = null;
		// A null super type code yields null; an unknown code throws MOB_EXT_UNK, except the root
		// code, which may stay unregistered and then also yields null.
		if (superTypeCode != null)
		{
			result = resolver.getManagedObject(superTypeCode);
			if (result == null && !superTypeCode.equals(ManagedObjectTypeBuilder.ROOT_CODE))
			{
				throw new TypeSystemValidationException(CODE.MOB_EXT_UNK, superTypeCode, typeCode, extensionName);
			}
		}
		return result;
	}

	public static ManagedObjectTypeBuilder resolveSuperTypeForType(final String typeCode, final BuilderResolver resolver)
	{
		final ManagedObjectTypeBuilder type = resolver.getRequiredManagedObject(typeCode);
		return resolveSuperType(type.getSuperType(), type.getCode(), type.getExtensionName(), resolver);
	}

	public static AttributeBuilder getDeclaredOrInheritedAttribute(final String typeCode, final String attributeName,
			final String extensionName, final BuilderResolver resolver)
	{
		AttributeBuilder result = resolver.getAttribute(typeCode, attributeName);
		if (result == null)
		{
			// Falls back to the super type, which again tries its own attributes first, so the
			// nearest declaring type wins; the walk ends with null once no super type resolves.
			result = getInheritedAttribute(typeCode, attributeName, extensionName, resolver);
		}
		return result;
	}

	public static AttributeBuilder getInheritedAttribute(final String typeCode, final String attributeName,
			final String extensionName, final BuilderResolver resolver)
	{
		AttributeBuilder result = null;
		final ManagedObjectTypeBuilder typeBuilder = resolveSuperTypeForType(typeCode, resolver);
		if (typeBuilder != null)
		{
			result = getDeclaredOrInheritedAttribute(typeBuilder.getCode(), attributeName, extensionName, resolver);
		}
		return result;
	}
}
