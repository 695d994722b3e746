/*
 * Checks an import record against its managed type by trying to convert each non-null attribute
 * value to the declared type. Any failed conversion, unknown enum constant or unknown type code
 * throws an exception, and the converted results are thrown away. validate looks up the type and
 * splits each attribute into the collection, map or single-value case. validateAtomic handles
 * localized maps and chooses a check by type kind. validateEnum resolves enum constant names.
 */
package com.calvitro.kernel.persistence.importing;

import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.AtomicType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.core.convert.ConversionService;

/**
 * Validates an importing entity.  All fields are converted to their appropriate types.  To achieve this we utilise the
 * ConversionService together with extra logic to handle certain types (e.g. Enum).  If no exceptions are thrown, the
 * entity can be imported.
 */
public class ImportEntityValidator
{

	private final TypeSystem typeSystem;

	private final ConversionService conversionService;

	public ImportEntityValidator(final TypeSystem typeSystem, final ConversionService conversionService)
	{
		this.typeSystem = typeSystem;
		this.conversionService = conversionService;
	}

	/**
	 * Validate the entity is valid to be imported. {@see ValidationException} is thrown if invalid.
	 * @param value import entity to be validated
	 */
	public void validate(final EntityRecord value)
	{
		// An unknown type code is rejected before any attribute is read.
		final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(value.getTypeCode());
		if (managedObjectType == null)
		{
			throw new ValidationException("Unknown type " + value.getTypeCode());
		}

		// Only attributes declared on the type are visited, so extra keys in the record are never
		// checked.
		for (final Attribute attribute : managedObjectType.getAttributes())
		{
			final Object val = value.getAttribute(attribute.getName());
			final boolean localized = attribute.getModifierInfo().isLocalized();

			if (val == null)
			{
				continue;
			}
			if (attribute.isCollection())
			{
				final CollectionAttribute cAttribute = (CollectionAttribute) attribute;
				final AbstractTypeSystemType elementType = cAttribute.getElementType();

				// The value must be a Collection, or the cast fails. Elements are checked with
				// localized set to false, as are map keys and values below, so localization only
				// applies to single-value attributes.
				final Collection<?> cVals = (Collection<?>) val;
				for (final Object cVal : cVals)
				{
					validateAtomic(cVal, elementType, false);
				}
			}
			else if (attribute.isMap())
			{
				final MapAttribute mAttribute = (MapAttribute) attribute;
				final AbstractTypeSystemType mKeyType = mAttribute.getKeyReference();
				final AbstractTypeSystemType mValueType = mAttribute.getValueReference();

				final Collection<?> mKeys = ((Map<?, ?>) val).keySet();
				for (final Object key : mKeys)
				{
					validateAtomic(key, mKeyType, false);
				}
				final Collection<?> mValues = ((Map<?, ?>) val).values();
				for (final Object mValue : mValues)
				{
					validateAtomic(mValue, mValueType, false);
				}
			}
			else
			{
				final AbstractTypeSystemType type = attribute.getReferencedType();
				validateAtomic(val, type, localized);
			}
		}

	}

	/**
	 * A localized value must be a Map whose keys convert to Locale and whose values are checked
	 * against the type. For example, {"en": "RED"} on an enumeration type checks "en" as a Locale
	 * and "RED" as a constant name. Value types convert the whole value even when localized. Types
	 * of any other kind pass without a check.
	 */
	private void validateAtomic(final Object val, final AbstractTypeSystemType type, final boolean localized)
	{
		if (val == null)
		{
			return;
		}

		if (localized)
		{
			for (final Object lval : ((Map<?, ?>) val).keySet())
			{
				conversionService.convert(lval, Locale.class);
			}
		}

		if (type instanceof EnumerationType)
		{
			if (localized)
			{
				for (final Object lval : ((Map<?, ?>) val).values())
				{
					validateEnum(type, lval);
				}
			}
			else
			{
				validateEnum(type, val);
			}
		}
		else if (type instanceof AtomicType)
		{
			if (localized)
			{
				for (final Object lval : ((Map<?, ?>) val).values())
				{
					conversionService.convert(lval, type.getBackingClazz());
				}
			}
			else
			{
				conversionService.convert(val, type.getBackingClazz());
			}
		}
		else if (type instanceof ValueType)
		{
			conversionService.convert(val, type.getBackingClazz());
		}
	}

	/**
	 * The value is cast to String, so a non-string enum value fails with a ClassCastException
	 * rather than a ValidationException.
	 */
	private void validateEnum(final AbstractTypeSystemType type, final Object val)
	{
		if (val == null)
		{
			return;
		}
		if (null == getEnumFromString(type.getClazz(), (String) val))
		{
			//no matching enum constant
			throw new ValidationException("Invalid enum value " + val + " for enum " + type.getTypeCode());
		}

	}

	/**
	 * Enum.valueOf needs an exact, case-sensitive constant name. A null class also yields null, so
	 * an enumeration type without a backing class rejects every non-null value.
	 */
	private Object getEnumFromString(final Class<?> clazz, final String string)
	{
		if (clazz != null && string != null)
		{
			try
			{
				return Enum.valueOf((Class<Enum>) clazz, string);
			}
			catch (final IllegalArgumentException ex)
			{
				return null;
			}
		}
		return null;
	}


}
