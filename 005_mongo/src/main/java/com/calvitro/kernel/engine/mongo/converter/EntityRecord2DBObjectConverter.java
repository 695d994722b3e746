/*
 * Writes an EntityRecord into a MongoDB document, the reverse of the reading converter.
 * `convertValuesToDocument` looks up the record's type and sends each attribute to a store method
 * by kind: part-of values become embedded documents, value types become sub-documents, owned
 * collections become lists, map attributes become key/value entry lists, and localized or plain
 * values are written directly. Names the type does not declare are stored as properties. The
 * `update` flag makes map-valued localized and property entries use dotted field paths, so each
 * entry is written as its own field rather than replacing the whole sub-document.
 */
package com.calvitro.kernel.engine.mongo.converter;

import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.springframework.util.CollectionUtils;

/**
 * Converts {@link EntityRecord} into a DbObject.
 * 
 */
@SuppressWarnings("unchecked")
public class EntityRecord2DBObjectConverter
{
	private final TypeSystem typeSystem;
	private final ValueTypeCreator valueTypeCreator;
	private final ValueConverter valueConverter;
	/**
	 * Maps a runtime class to the target class passed to `ValueConverter.convertToAtomicType`. It
	 * is copied in the constructor, so later changes to the caller's map have no effect. Lookup is
	 * by exact class, so subclasses of a registered class are not converted.
	 */
	private final Map<Class, Class> requireConversion;

	public EntityRecord2DBObjectConverter(final TypeSystem typeSystem, final ValueTypeCreator valueTypeCreator,
			final ValueConverter valueConverter, final Map<Class, Class> requireConversion)
	{
		this.typeSystem = typeSystem;
		this.valueTypeCreator = valueTypeCreator;
		this.valueConverter = valueConverter;
		this.requireConversion = new HashMap<>(requireConversion);
	}

	public DBObject convert(final EntityRecord entityRecord)
	{
		return convertValuesToDocument(entityRecord, new BasicDBObject(), false);
	}

	public DBObject convertForUpdate(final EntityRecord entityRecord)
	{
		return convertValuesToDocument(entityRecord, new BasicDBObject(), true);
	}

	private DBObject convertValuesToDocument(final EntityRecord values, final DBObject doc, final boolean update)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(values.getTypeCode());
		for (final String attributeName : values.getAttributeNames())
		{
			final Attribute attribute = type.getAttribute(attributeName);
			if (attribute != null)
			{
				// The order of checks matters: part-of is tested before value type, which is
				// tested before owned collection. Only after those is the localized flag
				// consulted.
				if (attribute.isPartOfOnly())
				{
					storeEmbedded(attribute, values.getAttribute(attributeName), doc);
				}
				else if (attribute.isValueType())
				{

					storeValueType(attribute, values.getAttribute(attributeName), doc);
				}
				else if (attribute.isOwnedCollection())
				{
					storeCollection((CollectionAttribute) attribute, (Collection<?>) values.getAttribute(attribute.getName()), doc);
				}
				else if (!attribute.getModifierInfo().isLocalized())
				{
					// Non-localized map attributes use the entry-list layout; other plain values
					// go through `storeAttribute`.
					if (attribute.isMap())
					{
						storeMap((MapAttribute) attribute, attributeName, (Map<?, ?>) values.getAttribute(attributeName), doc);
					}
					else
					{
						storeAttribute(attributeName, values.getAttribute(attributeName), doc, update);
					}
				}
				else
				{
					// Localized values reach `storeAttribute` as a locale-keyed `Map` and are
					// written as a sub-document, or as dotted paths when updating.
					storeAttribute(attributeName, values.getAttribute(attributeName), doc, update);
				}
			}
			else
			{
				// Names the type does not declare go to `storeProperty`, which drops any value
				// that is not a `Map`.
				storeProperty(attributeName, values.getAttribute(attributeName), doc, update);
			}
		}
		return doc;
	}

	/**
	 * Embedded records are always built with `convert`, not `convertForUpdate`, so an update
	 * replaces the embedded value as a whole. `typeCode` is added to each embedded document
	 * because the reader requires it. A null value is written as an explicit null.
	 */
	private void storeEmbedded(final Attribute attribute, final Object value, final DBObject doc)
	{
		if (value instanceof Collection)
		{
			final List<DBObject> objects = new ArrayList<>();
			for (final EntityRecord entityRecord : (Collection<EntityRecord>) value)
			{
				final DBObject embeddedObject = convert(entityRecord);
				embeddedObject.put("typeCode", entityRecord.getTypeCode());
				objects.add(embeddedObject);
			}
			doc.put(attribute.getName(), objects);
		}
		else if (value == null)
		{
			doc.put(attribute.getName(), null);
		}
		else
		{
			final EntityRecord entityRecord = (EntityRecord) value;
			final DBObject embeddedObject = convert(entityRecord);
			embeddedObject.put("typeCode", entityRecord.getTypeCode());
			doc.put(attribute.getName(), embeddedObject);
		}
	}

	private void storeValueType(final Attribute attribute, final Object value, final DBObject doc)
	{
		final ValueType valueType = (ValueType) attribute.getReferencedType();
		DBObject subDoc = null;
		if (value != null)
		{
			subDoc = convertValueTypeObjectToDocument(valueType, value);
		}
		doc.put(attribute.getName(), subDoc);
	}

	/**
	 * A null or empty collection is stored as an empty list, not null, so reading it back yields
	 * an empty list.
	 */
	private void storeCollection(final CollectionAttribute attribute, final Collection<?> collectionValue, final DBObject doc)
	{
		final Object collectionObject;
		if (CollectionUtils.isEmpty(collectionValue))
		{
			collectionObject = new ArrayList();
		}
		else
		{
			collectionObject = convertCollectionToStore(attribute, collectionValue);
		}
		doc.put(attribute.getName(), collectionObject);
	}

	/**
	 * When updating, property "meta" holding the entry "color" is written to the field
	 * "meta.color". Otherwise the whole map becomes one sub-document through `convertToDBObject`.
	 */
	private void storeProperty(final String property, final Object value, final DBObject doc, final boolean update)
	{
		if (value instanceof Map)
		{
			final Map<String, Object> newVals = (Map<String, Object>) value;
			if (update)
			{
				for (Entry<String, Object> entry : newVals.entrySet())
				{
					if (shouldConvertValueToAtomicType(entry.getValue()))
					{
						doc.put(property + "." + entry.getKey(), convertValueToAtomicType(entry.getValue()));
					}
					else
					{
						doc.put(property + "." + entry.getKey(), entry.getValue());

					}
				}
			}
			else
			{
				doc.put(property, convertToDBObject(newVals));
			}
		}
	}


	/**
	 * A null or empty map is written as null, unlike collections, which become an empty list. A
	 * key or value whose reference is a value type becomes a sub-document; otherwise it is
	 * converted only if its class is registered in `requireConversion`.
	 */
	private void storeMap(MapAttribute attribute, String key, Map<?, ?> value, DBObject doc)
	{
		if (MapUtils.isNotEmpty(value))
		{
			List<DBObject> entries = new ArrayList<>();
			for (Entry<?, ?> entry : value.entrySet())
			{
				Object keyObject;
				if (attribute.getKeyReference() instanceof ValueType)
				{
					keyObject = convertValueTypeObjectToDocument((ValueType) attribute.getKeyReference(), entry.getKey());
				}
				else if (shouldConvertValueToAtomicType(entry.getKey()))
				{
					keyObject = convertValueToAtomicType(entry.getKey());
				}
				else
				{
					keyObject = entry.getKey();
				}
				Object valueObject;
				if (attribute.getValueReference() instanceof ValueType)
				{
					valueObject = convertValueTypeObjectToDocument((ValueType) attribute.getValueReference(), entry.getValue());
				}
				else if (shouldConvertValueToAtomicType(entry.getValue()))
				{
					valueObject = convertValueToAtomicType(entry.getValue());
				}
				else
				{
					valueObject = entry.getValue();
				}
				DBObject entryDoc = new BasicDBObject("key", keyObject);
				entryDoc.put("value", valueObject);
				entries.add(entryDoc);

			}
			doc.put(key, entries);
		}
		else
		{
			doc.put(key, null);
		}
	}

	private DBObject convertToDBObject(final Map<String, Object> value)
	{
		final BasicDBObject result = new BasicDBObject();
		for (final Entry<String, Object> entry : value.entrySet())
		{
			storeAttribute(entry.getKey(), entry.getValue(), result, false);
		}
		return result;
	}


	/**
	 * The keys of a `Map` value are turned into field names with `toString`; `Locale.GERMANY`
	 * becomes "de_DE", a form the reader parses back with `parseLocaleString`. When updating, that
	 * entry is written to "name.de_DE". Values inside the map are stored without atomic
	 * conversion.
	 */
	@SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
	private void storeAttribute(final String key, final Object value, final DBObject doc, final boolean update)
	{
		if (value instanceof Map)
		{
			final Set<Entry<?, Object>> entrySet = ((Map) value).entrySet();
			if (update)
			{
				for (final Entry locEntry : entrySet)
				{
					doc.put(key + "." + locEntry.getKey().toString(), locEntry.getValue());
				}
			}
			else
			{
				final DBObject mapDoc = new BasicDBObject();
				for (final Entry locEntry : entrySet)
				{
					mapDoc.put(locEntry.getKey().toString(), locEntry.getValue());
				}
				doc.put(key, mapDoc);
			}
		}
		else if (shouldConvertValueToAtomicType(value))
		{
			doc.put(key, convertValueToAtomicType(value));
		}
		else
		{
			doc.put(key, value);
		}
	}

	/**
	 * Every attribute the value type declares is read through `valueTypeCreator` and written,
	 * including nulls. Registered classes are converted first.
	 */
	private DBObject convertValueTypeObjectToDocument(final ValueType valueType, final Object object)
	{
		final BasicDBObject doc = new BasicDBObject();
		for (final Attribute attr : valueType.getAttributes())
		{
			Object value = valueTypeCreator.retrieveSingleValueTypeValue(valueType, attr.getName(), object);
			if (shouldConvertValueToAtomicType(value))
			{
				value = convertValueToAtomicType(value);
			}
			doc.put(attr.getName(), value);
		}
		return doc;
	}

	/**
	 * Value-type elements become sub-documents. Elements of an any-reference collection are stored
	 * as their `toString` form. Other elements are converted only if their class is registered.
	 */
	private Object convertCollectionToStore(final CollectionAttribute descriptor, final Collection<?> collection)
	{
		final Collection<Object> ret = new ArrayList<>();
		for (final Object object : collection)
		{
			if (descriptor.getElementType() instanceof ValueType)
			{
				ret.add(convertValueTypeObjectToDocument((ValueType) descriptor.getElementType(), object));
			}
			else if (descriptor.isAnyReferenceCollection())
			{
				ret.add(object.toString());
			}
			else if (shouldConvertValueToAtomicType(object))
			{
				ret.add(convertValueToAtomicType(object));
			}
			else
			{
				ret.add(object);
			}
		}
		return ret;
	}

	/**
	 * Null is never converted, and the lookup matches the value's exact runtime class.
	 */
	private boolean shouldConvertValueToAtomicType(final Object value)
	{
		return value != null && requireConversion.containsKey(value.getClass());
	}

	private Object convertValueToAtomicType(final Object value)
	{
		return valueConverter.convertToAtomicType(requireConversion.get(value.getClass()), value);
	}

}
