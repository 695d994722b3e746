package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.persistence.metadata.MetadataProvider;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.DynamicAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;

/**
 * Turns the values map of an entity record read from json (plain json values: strings, numbers,
 * lists and maps) into the values the type declares. Localized values come as a map from locale
 * name to value, dynamic properties as a map under {@link PropertyAware#PROPERTY}, value types and
 * ids as json objects carrying flexjson's "class" entry.
 */
public class JsonToEntityValueMapConverter
{
	private static final String CLASS_ENTRY = "class";

	private final ManagedObjectType type;
	private final Map<String, Object> map;
	private final ValueConverter valueConverter;
	private final MetadataProvider metadataProvider;

	public JsonToEntityValueMapConverter(final ManagedObjectType type, final Map<String, Object> map,
			final ValueConverter valueConverter, final MetadataProvider metadataProvider)
	{
		this.type = type;
		this.map = map;
		this.valueConverter = valueConverter;
		this.metadataProvider = metadataProvider;
	}

	/**
	 * @return the converted values, or null when the json record has no values map
	 */
	public Map<String, Object> convert()
	{
		if (map == null)
		{
			return null;
		}
		final Map<String, Object> result = new HashMap<>();
		for (final Map.Entry<String, Object> entry : map.entrySet())
		{
			final String attributeName = entry.getKey();
			if (type.isPropertyAware() && PropertyAware.PROPERTY.name().equals(attributeName))
			{
				result.put(attributeName, convertProperties((Map<String, Object>) entry.getValue()));
			}
			else
			{
				final Attribute attribute = type.getAttribute(attributeName);
				if (attribute == null)
				{
					throw new SerializationException("Unknown attribute " + attributeName + " of type " + type.getTypeCode());
				}
				result.put(attributeName, convertValue(attribute, entry.getValue()));
			}
		}
		return result;
	}

	private Map<String, Object> convertProperties(final Map<String, Object> properties)
	{
		if (properties == null)
		{
			return null;
		}
		final Map<String, Object> result = new HashMap<>();
		for (final Map.Entry<String, Object> entry : properties.entrySet())
		{
			// A property without a metadata definition stays a non-localized String, as in csv.
			final MetadataProvider.MetadataDefinition definition = metadataProvider.getMetadataDefinition(type.getTypeCode(),
					entry.getKey());
			final Attribute attribute = definition == null ? new DynamicAttribute(entry.getKey(), false, String.class)
					: new DynamicAttribute(entry.getKey(), definition.isLocalized(), definition.getPropertyType());
			result.put(entry.getKey(), convertValue(attribute, entry.getValue()));
		}
		return result;
	}

	private Object convertValue(final Attribute attribute, final Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (attribute.getModifierInfo().isLocalized())
		{
			final Map<Locale, Object> localized = new HashMap<>();
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				localized.put(LocaleUtils.toLocale(entry.getKey().toString()), convertSingleValue(attribute, entry.getValue()));
			}
			return localized;
		}
		return convertSingleValue(attribute, value);
	}

	private Object convertSingleValue(final Attribute attribute, final Object value)
	{
		Object rawValue = value;
		if (attribute.isValueType() && value instanceof Map)
		{
			// The value type is built from its members only.
			final Map<String, Object> members = new HashMap<>((Map<String, Object>) value);
			members.remove(CLASS_ENTRY);
			rawValue = members;
		}
		return valueConverter.convertRawValueToTarget(attribute, rawValue);
	}
}
