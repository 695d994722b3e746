/*
 * Turns type-system types and attributes into the Java type names written into generated code,
 * boxing atomic types when asked and dropping a leading java.lang. prefix.
 * getClassNameForAttribute builds generic collection and map names by calling getClassNameForType
 * for their element, key and value types. Both methods funnel through trimJavaLang, which rejects
 * a null name.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import org.apache.commons.lang.ClassUtils;

class ContextFactoryHelper
{
	private static final String JAVA_LANG = "java.lang.";

	/**
	 * Dispatches on the runtime subtype; a type matching none of the four branches, including
	 * null, leaves result null, and trimJavaLang then throws IllegalArgumentException.
	 */
	public String getClassNameForType(final AbstractTypeSystemType type, final boolean primitive)
	{
		String result = null;

		if (type instanceof ManagedObjectType)
		{
			result = ((ManagedObjectType) type).getCodeGenerationInfo().getClassName();
		}
		else if (type instanceof AtomicType)
		{
			if (primitive)
			{
				result = type.getFullClassName();
			}
			else
			{
				// primitiveToWrapper maps int to Integer and returns non-primitive classes as they
				// are.
				result = ClassUtils.primitiveToWrapper(type.getClazz()).getName();
			}
		}
		else if (type instanceof EnumerationType)
		{
			final EnumerationType et = (EnumerationType) type;

			result = et.getCodeGenerationInfo().getClassName();
		}
		else if (type instanceof ValueType)
		{
			final ValueType vt = (ValueType) type;

			result = vt.getCodeGenerationInfo().getClassName();
		}

		return trimJavaLang(result);

	}

	public String getClassNameForAttribute(final Attribute attribute, final boolean primitive)
	{
		String result;
		if (attribute.isCollection())
		{
			final CollectionAttribute collectionAttribute = (CollectionAttribute) attribute;
			// The element name is already trimmed, so a list of strings gives
			// "java.util.List<String>"; the container keeps its package.
			result = collectionAttribute.getCollectionType().getName() + "<"
					+ getClassNameForType(collectionAttribute.getElementType(), false) + ">";

		}
		else if (attribute.isMap())
		{
			final MapAttribute mapAttribute = (MapAttribute) attribute;
			// Key and value are joined with a comma and no space.
			result = mapAttribute.getClazz().getName() + "<" + getClassNameForType(mapAttribute.getKeyReference(), false) + ","
					+ getClassNameForType(mapAttribute.getValueReference(), false) + ">";
		}
		else if (attribute.isAtomicType())
		{
			if (primitive)
			{
				result = attribute.getFullClassName();
			}
			else
			{
				result = ClassUtils.primitiveToWrapper(attribute.getClazz()).getName();
			}
		}
		else
		{
			result = attribute.getFullClassName();
		}

		return trimJavaLang(result);

	}

	// java.lang package don't need to be imported
	private String trimJavaLang(final String className)
	{
		Preconditions.checkArgument(className != null, "Unsupported attribute type");

		// Strips only a leading prefix: "java.lang.String" becomes "String".
		return className.startsWith(JAVA_LANG) ? className.substring(JAVA_LANG.length()) : className;
	}

}
