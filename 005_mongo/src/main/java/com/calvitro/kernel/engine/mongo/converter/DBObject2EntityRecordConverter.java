/*
 * Reads a MongoDB document back into an EntityRecord. It takes `typeCode` and `_id` from the
 * document to build the record's id, then resolves the managed type and walks every top-level key.
 * Each key is sent, by the kind of attribute it is, to a helper that writes into one shared value
 * map. Keys that are not attributes of the type but hold a sub-document are read as property maps.
 * Part-of values recurse through the four-argument `convert`, and null filter arguments mean
 * nothing is filtered.
 */
package com.calvitro.kernel.engine.mongo.converter;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.util.StringUtils;

/**
 * Converts DBobject into {@link EntityRecord}
 * 
 */
public class DBObject2EntityRecordConverter implements Converter<DBObject, EntityRecord>
{
	private final TypeSystem typeSystem;
	private final ValueConverter valueConverter;
	private final TenantContextService tenantContextService;

	public DBObject2EntityRecordConverter(final TypeSystem typeSystem, final ValueConverter valueConverter, final TenantContextService tcs)
	{
		this.typeSystem = typeSystem;
		this.valueConverter = valueConverter;
		this.tenantContextService = tcs;
	}

	/**
	 * Spring `Converter` entry point: resolves the tenant from the current context and reads every
	 * attribute and every locale.
	 */
	@Override
	public EntityRecord convert(final DBObject source)
	{
		return convert(tenantContextService.getCurrentTenant(), source, null, null);
	}

	/**
	 * A null `attributes` keeps all attributes and a null `languages` keeps all locales. The
	 * language filter compares `Locale.getLanguage()`, so a `languages` entry "en" keeps both "en"
	 * and "en_US" values.
	 */
	public EntityRecord convert(final String tenantId, final DBObject source, final Collection<String> attributes,
			final Collection<String> languages)
	{
		final Map<String, Object> valueMap = new HashMap<>();

		// Every document passed in, embedded ones included, must carry a `typeCode` field, because
		// `toString` is called on it directly.
		final String typeCode = source.get("typeCode").toString();

		final Object objectKey = source.get("_id");

		// A document without `_id` still converts, but the resulting record has a null id.
		final HybrisId id = objectKey != null ? new HybrisId(tenantId, typeCode, objectKey.toString()) : null;

		final ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);

		for (final String key : source.keySet())
		{
			final Attribute attribute = type.getAttribute(key);
			if (attribute != null)
			{
				// The attribute filter only applies to keys the type declares; property
				// sub-documents under unknown keys are read regardless of `attributes`.
				if (attributes != null && !attributes.contains(key))
				{
					continue;
				}

				// Localized values are stored as a sub-document keyed by locale string. If nothing
				// survives the language filter, the key is left out rather than mapped to an empty
				// map.
				if (attribute.getModifierInfo().isLocalized())
				{
					final DBObject localeDoc = (DBObject) source.get(key);
					final HashMap<Locale, Object> localeMap = new HashMap<>();
					retrieveLocalizedAttribute(languages, localeDoc, localeMap);
					if (!localeMap.isEmpty())
					{
						valueMap.put(key, localeMap);
					}
				}
				else
				{
					if (attribute.isMap())
					{
						// Map attributes are stored as a list of `{key, value}` documents, the
						// layout `storeMap` in the writing converter produces.
						final List<DBObject> entries = (List<DBObject>) source.get(key);
						retrieveMapAttribute(valueMap, (MapAttribute) attribute, entries);
					}
					else if (attribute.isPartOfOnly())
					{
						final Object value = source.get(attribute.getName());
						retrievePartOfOnlyAttribute(valueMap, tenantId, attribute, value);
					}
					else if (attribute.isCollection())
					{
						final List<?> entries = (List<?>) source.get(key);
						retrieveCollectionAttribute(valueMap, (CollectionAttribute) attribute, entries);
					}
					else
					{
						// Plain single-valued attributes are converted by `ValueConverter` inside
						// `retrieveAttribute`.
						retrieveAttribute(valueMap, key, typeCode, source);
					}
				}
			}
			else if (source.get(key) instanceof DBObject)
			{
				final DBObject propertyDoc = (DBObject) source.get(key);
				final Map<String, Object> propertyMap = readProperties(typeCode, propertyDoc, languages);
				if (!propertyMap.isEmpty())
				{
					valueMap.put(key, propertyMap);
				}
			}
		}

		return new EntityRecord(tenantId, typeCode, id, valueMap);
	}

	/**
	 * A list becomes a list of records and a single sub-document becomes one record, each
	 * converted unfiltered under the same tenant. Any other value, null included, leaves the key
	 * absent from the map.
	 */
	private void retrievePartOfOnlyAttribute(final Map<String, Object> valueMap, final String tenant, final Attribute attribute,
			final Object value)
	{
		if (value instanceof BasicDBList)
		{
			final List<EntityRecord> entityRecords = new ArrayList<>();
			for (final Object object : (BasicDBList) value)
			{
				final EntityRecord embeddedRecord = convert(tenant, (DBObject) object, null, null);
				entityRecords.add(embeddedRecord);
			}
			valueMap.put(attribute.getName(), entityRecords);
		}
		else if (value instanceof DBObject)
		{
			final EntityRecord embeddedRecord = convert(tenant, (DBObject) value, null, null);
			valueMap.put(attribute.getName(), embeddedRecord);
		}
	}

	/**
	 * Inside a property document, each nested sub-document is treated as a locale map. Scalar
	 * entries go through `retrieveAttribute` using the parent's type code.
	 */
	private Map<String, Object> readProperties(final String typeCode, final DBObject propertyDoc,
			final Collection<String> languages)
	{
		final HashMap<String, Object> propertyMap = new HashMap<>();
		for (final String key : propertyDoc.keySet())
		{
			if (propertyDoc.get(key) instanceof DBObject)
			{
				final DBObject localeDoc = (DBObject) propertyDoc.get(key);
				final HashMap<Locale, Object> localeMap = new HashMap<>();
				retrieveLocalizedAttribute(languages, localeDoc, localeMap);
				if (!localeMap.isEmpty())
				{
					propertyMap.put(key, localeMap);
				}
			}
			else
			{
				retrieveAttribute(propertyMap, key, typeCode, propertyDoc);
			}
		}
		return propertyMap;
	}

	/**
	 * `parseLocaleString("de_CH")` yields a locale whose language is "de", so that value is kept
	 * when `languages` contains "de".
	 */
	@SuppressWarnings("squid:S135")
	private void retrieveLocalizedAttribute(final Collection<String> languages, final DBObject localeDoc,
			final Map<Locale, Object> localeMap)
	{
		if (languages == null)
		{
			for (final String localeStr : localeDoc.keySet())
			{
				localeMap.put(StringUtils.parseLocaleString(localeStr), localeDoc.get(localeStr));
			}
		}
		else
		{
			for (final String localeStr : localeDoc.keySet())
			{
				final Locale locale = StringUtils.parseLocaleString(localeStr);
				if (languages.contains(locale.getLanguage()))
				{
					localeMap.put(locale, localeDoc.get(localeStr));
				}
			}
		}
	}

	/**
	 * Keys and values are converted separately using the attribute's key and value references. If
	 * two entries convert to equal keys, the later one wins. A null list puts nothing into the
	 * map.
	 */
	private void retrieveMapAttribute(final Map<String, Object> valueMap, final MapAttribute attribute,
			final List<DBObject> entries)
	{
		if (entries != null)
		{
			final Map<Object, Object> convertedMap = new HashMap<>();
			for (final DBObject entryDoc : entries)
			{
				convertedMap.put(//
						valueConverter.convertRawValueToTarget(attribute.getKeyReference(), entryDoc.get("key")),
						valueConverter.convertRawValueToTarget(attribute.getValueReference(), entryDoc.get("value")));
			}
			valueMap.put(attribute.getName(), convertedMap);
		}
	}

	/**
	 * Element order is kept, and every element is converted with the attribute's element type. A
	 * null list leaves the key absent.
	 */
	private void retrieveCollectionAttribute(final Map<String, Object> valueMap, final CollectionAttribute attribute,
			final List<?> entries)
	{
		if (entries != null)
		{
			final List<Object> convertedList = new ArrayList<>();
			for (final Object entryDoc : entries)
			{
				convertedList.add(valueConverter.convertRawValueToTarget(attribute.getElementType(), entryDoc));
			}
			valueMap.put(attribute.getName(), convertedList);
		}
	}

	/**
	 * A null stored value is put explicitly, so the key is present with a null value. `_id` is
	 * skipped because it is carried by the record's id instead.
	 */
	private void retrieveAttribute(final Map<String, Object> valueMap, final String key, final String type, final DBObject doc)
	{
		final Attribute descriptor = typeSystem.getManagedObjectType(type).getAttribute(key);
		final Object docValue = doc.get(key);
		if (docValue == null)
		{
			valueMap.put(key, null);
		}
		else if (!"_id".equals(key))
		{
			valueMap.put(key, valueConverter.convertRawValueToTarget(descriptor, docValue));
		}
	}
}
