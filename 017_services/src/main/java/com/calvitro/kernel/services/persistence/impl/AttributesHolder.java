package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.utils.ImmutabilityUtils;
import com.calvitro.kernel.utils.RecursivelyModifiableMap;
import com.calvitro.kernel.utils.RecursivelyUnmodifiableMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Holds attributes for {@link GenericManagedObject}. Glue between {@link EntityRecord} and {@link GenericManagedObject}.
 * Holds both original values (loaded by from the persistence module) and changes performed on loaded objects.
 * All setter-operations (addChange, addPropertyChanges) etc will build up upon the attribute-change map leaving the
 * original-values rocord untouched.
 * 
 */
@NotThreadSafe
public class AttributesHolder implements Serializable
{
	private static final long serialVersionUID = 4049041647564702541L;

	/**
	 * Loaded values stay in values and edits go to changes. A key in changes wins over values even
	 * when it maps to null, because lookups use containsKey.
	 */
	private Map<String, Object> values;
	private Map<String, Object> changes;
	private final String typeCode;
	private final String tenant;
	private HybrisId id;
	/**
	 * Transient, so it is false again after deserialization and localized presence checks return
	 * to per-locale checks. Only populateMissingAttributes sets it.
	 */
	private transient boolean allLanguagesLoaded;

	/**
	 * Constructs a wrapper from the {@link EntityRecord}, the record is copied.
	 * 
	 * @param original
	 *           the backing {@link EntityRecord}
	 */
	public AttributesHolder(final EntityRecord original)
	{
		Preconditions.checkArgument(original != null, "Unable to handle null EntityRecord");
		Preconditions.checkArgument(original.getTenant() != null, "Tenant not set");
		this.values = new HashMap<>();
		this.changes = new HashMap<>();
		this.id = original.getHybrisId();
		this.typeCode = original.getTypeCode();
		this.tenant = original.getTenant();
		// Entries are copied into this holder's own map. As in reset, a record without a values
		// map leaves the holder with no values.
		if (original.getValuesMap() != null)
		{
			this.values.putAll(original.getValuesMap());
		}
	}

	/**
	 * Get built-ip EntityRecord from the GenericManagedObject data, with changes applied.
	 * 
	 * @return
	 */
	public Map<String, Object> getRecord()
	{
		// Changes are laid over values. For example, values {a:1, b:2} with changes {b:null} gives
		// {a:1, b:null}, not {a:1, b:2}.
		final Map<String, Object> result = new HashMap<>(values);
		result.putAll(changes);
		return result;
	}

	public HybrisId getId()
	{
		return id;
	}

	/**
	 * @param id
	 *           the new id for this attribute set.
	 */
	public void setId(final HybrisId id)
	{
		this.id = id;
	}

	/**
	 * Returns the tenant of the object
	 *
	 * @return
	 */
	public String getTenant()
	{
		return tenant;
	}


	public Map<String, Object> getChangeRecord()
	{
		// Returns a copy, so callers may modify it without touching the holder.
		return new HashMap<>(changes);
	}

	public Map<String, Object> getChanges()
	{
		// A non-empty result is a live read-only view that shows later changes. The empty result
		// is a fixed empty map and will not show changes added afterwards.
		return changes.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(changes);
	}

	/**
	 * Resets the internal attribute data, loads the new data from the given entity record.
	 * 
	 * @param record
	 *           the new entity record
	 */
	public void reset(final EntityRecord record)
	{
		Preconditions.checkArgument(record != null, "Invalid record null");
		Preconditions.checkArgument(record.getTypeCode() != null, "Invalid record type code null");
		// Type code and tenant are fixed for the holder's lifetime; only id and values are
		// replaced.
		Preconditions.checkArgument(record.getTypeCode().equals(getTypeCode()), "Cannot change type code");
		Preconditions.checkArgument(getTenant().equals(record.getTenant()), "Cannot change tenant for managed object.");
		Preconditions.checkArgument(tenant.equals(record.getTenant()), "Cannot change tenant");
		// New maps rather than clear(), so a view returned earlier by getChanges keeps its old
		// contents.
		values = new HashMap<>();
		changes = new HashMap<>();
		id = record.getHybrisId();
		// A record without a values map leaves the holder with no values and no changes.
		if (record.getValuesMap() != null)
		{
			values.putAll(record.getValuesMap());
		}
	}

	/**
	 * @return the managed-object type code.
	 */
	public String getTypeCode()
	{
		return typeCode;
	}

	/**
	 * Marks the object as having been changed. From now on, all values are interpreted as changed.
	 */
	public void touch()
	{
		// Values and changes are merged before both maps are cleared. Afterwards every attribute
		// counts as a change and getOriginalRecord returns no values.
		final Map<String, Object> allValues = getRecord();
		values.clear();
		changes.clear();
		changes.putAll(new RecursivelyModifiableMap(allValues));
	}


	/**
	 * Marks the attribute as changed. If the attribute is not in the current changes-map, will add it there.
	 * 
	 * @param attributeName
	 *           the name of the changed attribute
	 */
	public void touch(final String attributeName)
	{
		Preconditions.checkArgument(attributeName != null);
		// Copies the loaded value, or null if none was loaded, so the attribute is written back
		// unchanged. An existing change is kept.
		if (!changes.containsKey(attributeName))
		{
			changes.put(attributeName, values.get(attributeName));
		}
	}


	/**
	 * All attributes of the given entity-record are merged into the loaded (original) values.
	 * 
	 * @param record
	 *           the entity record providing the loaded attributes.
	 */
	public void mergeAttributes(final EntityRecord record)
	{
		// A null record is a no-op. Otherwise type code and tenant must match this holder.
		if (record == null)
		{
			return;
		}
		Preconditions.checkArgument(getTypeCode().equals(record.getTypeCode()), "Cannot change type code for managed object.");
		Preconditions.checkArgument(getTenant().equals(record.getTenant()), "Cannot change tenant for managed object.");
		if (record.getValuesMap() != null)
		{
			values.putAll(record.getValuesMap()); // put, not update - these attributes are basicly UNLOADED before adding to map
		}
	}


	/**
	 * All attributes of the given entity-record be set as attributes that will be stored.
	 * 
	 * @param record
	 *           the entity record receiving changed attributes.
	 */
	public void updateAttributes(final EntityRecord record)
	{
		// Incoming values go to changes and override earlier changes with the same key. A null
		// record is ignored.
		if (null == record)
			return;
		Preconditions.checkArgument(getTypeCode().equals(record.getTypeCode()), "Cannot change type code for managed object.");
		Preconditions.checkArgument(getTenant().equals(record.getTenant()), "Cannot change tenant for managed object.");
		if (record.getValuesMap() != null)
		{
			changes.putAll(record.getValuesMap());
		}
	}


	/**
	 * Adds the change of an attribute to the {@link GenericManagedObject}.
	 * 
	 * @param descriptor
	 *           the attribute to be set.
	 * @param value
	 *           the new value of the attribute.
	 * @param locale
	 *           the locale the given attribute should be set to.
	 */
	public void addChange(final Attribute descriptor, final Object value, final Locale locale)
	{
		// Managed objects cannot be stored as attribute values.
		Preconditions.checkArgument(!(value instanceof GenericManagedObject), "Cannot store GenericManagedObject");
		final String name = descriptor.getName();
		// A localized change holds a per-locale map. Earlier changed locales are copied and the
		// new one is added, so setting "de" keeps an earlier "en" change. Locales that exist only
		// in values are not copied; getAttribute(descriptor) adds them when the map is read.
		if (descriptor.getModifierInfo().isLocalized())
		{
			final Map<Locale, Object> attribute = new HashMap<>();
			if(null!=changes.get(name)) {
				attribute.putAll((Map) changes.get(name));
			}
			attribute.put(locale, value);
			// The stored map is unmodifiable, so each call builds a new map instead of editing the
			// stored one.
			changes.put(name, new RecursivelyUnmodifiableMap(attribute));
		}
		else
		{
			changes.put(name, value);
		}
	}

	/**
	 * @param descriptor
	 *           the attribute to be retrieved.
	 * @return the value of the given attribute.
	 */
	public Object getAttribute(final Attribute descriptor)
	{
		final String name = descriptor.getName();
		// A localized attribute answers its loaded locales with the changed ones laid over them.
		if (descriptor.getModifierInfo().isLocalized() && changes.get(name) instanceof Map && values.get(name) instanceof Map)
		{
			final Map<Locale, Object> attribute = new HashMap<>((Map) values.get(name));
			attribute.putAll((Map) changes.get(name));
			return attribute;
		}
		return getAttribute(name);
	}

	private Object getAttribute(final String attributeName)
	{
		// containsKey, not a null test: a change to null hides the loaded value.
		if (changes.containsKey(attributeName))
		{
			return changes.get(attributeName);
		}
		return values.get(attributeName);
	}


	/**
	 * @param descriptor
	 *           the attribute to be retrieved.
	 * @param locale
	 *           the locale the given attribute should be retrieved.
	 * @return the value of the given attribute.
	 */
	public Object getAttribute(final Attribute descriptor, final Locale locale)
	{
		final String name = descriptor.getName();
		if (descriptor.getModifierInfo().isLocalized())
		{
			// Fallback is per locale. For example, values {en:"a", de:"b"} with changes {de:"c"}
			// reads de as "c" and en as "a".
			final Map<Locale, Object> attribute = (Map) changes.get(name);
			if (attribute != null && attribute.containsKey(locale))
			{
				return attribute.get(locale);
			}

			final Map<Locale, Object> valuesAttribute = (Map) values.get(name);
			return valuesAttribute == null ? null : valuesAttribute.get(locale);
		}
		else
		{
			return getAttribute(descriptor);
		}
	}

	public boolean contains(final String attributeName)
	{
		Preconditions.checkArgument(attributeName != null, "Missing attribute name");
		return values.containsKey(attributeName) || changes.containsKey(attributeName);
	}

	/**
	 * Checks if the given attribute is present (changed or loaded from DB).
	 * 
	 * @param attribute
	 *           the attribute to be checked.
	 * @param locale
	 * @return
	 */
	public boolean contains(final Attribute attribute, final Locale locale)
	{
		final String attributeName = attribute.getName();
		// Once all languages are loaded, having the attribute key is enough. Before that, the
		// requested locale itself must be present in values or changes.
		if (!allLanguagesLoaded && attribute.getModifierInfo().isLocalized())
		{
			final Map<Locale, Object> locAttribute = (Map) values.get(attributeName);
			if (locAttribute != null && locAttribute.containsKey(locale))
			{
				return true;
			}
			final Map<Locale, Object> changesAttribute = (Map) changes.get(attributeName);
			return (changesAttribute != null && changesAttribute.containsKey(locale));
		}
		else
		{
			return contains(attributeName);
		}
	}

	/**
	 * Checks if the attribute is present in the change map.
	 * 
	 * @param attribute
	 *           the attribute to be checked.
	 * @return
	 */
	public boolean containsChange(final Attribute attribute)
	{
		Preconditions.checkArgument(attribute != null, "Unknown attribute null");
		return changes.containsKey(attribute.getName());
	}


	/**
	 * Convenience method for getting property-values.
	 * 
	 * @param attributeType
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Object getProperty(final Attribute attributeType, final Locale locale)
	{
		// Properties live in one map stored under the PROPERTY attribute name, read with changes
		// taking precedence over values.
		final Map<String, Object> propertyAttribute = (Map<String, Object>) getAttribute(PropertyAware.PROPERTY.name());
		if (propertyAttribute == null)
		{
			return null;
		}
		final Object value = propertyAttribute.get(attributeType.getName());
		if (attributeType.getModifierInfo().isLocalized())
		{
			if (value instanceof Map)
			{
				Map<Locale, Object> map = (Map<Locale, Object>) value;
				// The lookup key keeps only the language, so a "de_CH" locale reads the "de"
				// entry.
				return map.get(new Locale(locale.getLanguage()));
			}
			else
			{
				return null;
			}
		}
		else
		{
			return value;
		}
	}

	/**
	 * Convenience method for adding property-changes.
	 * 
	 * @param attributeType
	 * @param value
	 * @param locale
	 */
	@SuppressWarnings("unchecked")
	public void addPropertyChange(final Attribute attributeType, final Object value, final Locale locale)
	{
		Map<String, Object> propertyAttribute = (Map<String, Object>) getAttribute(PropertyAware.PROPERTY.name());
		if (propertyAttribute == null)
		{
			propertyAttribute = new HashMap<>();
		}
		else
		{
			// The whole property map, including properties that were only loaded, is written to
			// changes at the end.
			propertyAttribute = ImmutabilityUtils.modifiableMap(propertyAttribute);
		}
		if (attributeType.getModifierInfo().isLocalized())
		{
			Map<Locale, Object> locales = (Map<Locale, Object>) propertyAttribute.get(attributeType.getName());
			if (locales == null)
			{
				locales = new HashMap<>();
			}
			// Only the language is used as the key, matching getProperty.
			locales.put(new Locale(locale.getLanguage()), value);
			propertyAttribute.put(attributeType.getName(), locales);
		}
		else
		{
			propertyAttribute.put(attributeType.getName(), value);
		}
		changes.put(PropertyAware.PROPERTY.name(), propertyAttribute);
	}

	/**
	 * Merges in additional properties - only entries, that were not addressed before (buy a value change or a property
	 * change) will be merged in. Will NOT if a property has been set before (as a property change or as an attribute
	 * value)
	 * 
	 * @param properties
	 */
	public void mergeProperties(Map<String, ? extends Serializable> properties)
	{
		// Existing property keys win; the source only fills in keys that are absent.
		mergeProperties(properties, values);
	}

	/**
	 * Merges in additional property-changes - only entries, that were not addressed before (buy a value change or a
	 * property change) will be merged in. Will NOT if a property has been set before (as a property change or as an
	 * attribute value)
	 * 
	 * @param properties
	 */
	public void updateProperties(Map<String, ? extends Serializable> properties)
	{
		mergeProperties(properties, changes);
	}


	private void mergeProperties(Map<String, ? extends Serializable> source, final Map<String, Object> target)
	{
		if (source == null)
			return;
		// The existing property map is found in changes first, then in values, whatever the target
		// is, and new entries are added to that map in place. The target receives a new property
		// map when none exists, and changes receives a copy of a property map found only in values.
		// For example, source {a:1, b:2} and existing {a:0} give {a:0, b:2}.
		Map<String, Object> propertyAttribute = (Map<String, Object>) getAttribute(PropertyAware.PROPERTY.name());
		if (propertyAttribute == null)
		{
			propertyAttribute = new HashMap<>();
			target.put(PropertyAware.PROPERTY.name(), propertyAttribute);
		}
		else if (target == changes && !changes.containsKey(PropertyAware.PROPERTY.name()))
		{
			propertyAttribute = new HashMap<>(propertyAttribute);
			target.put(PropertyAware.PROPERTY.name(), propertyAttribute);
		}
		final Set<? extends Map.Entry<String, ? extends Serializable>> entrySet = source.entrySet();
		for (final Map.Entry<String, ? extends Serializable> entry : entrySet)
		{
			if (!propertyAttribute.containsKey(entry.getKey()))
			{
				propertyAttribute.put(entry.getKey(), entry.getValue());
			}
		}
	}


	/**
	 * @return a reconstruction of the original entity-record (not including changes made to the values).
	 */
	public EntityRecord getOriginalRecord()
	{
		// Built from values only. After touch(), values is empty.
		return new EntityRecord(tenant, typeCode, id, values);
	}


	/**
	 * @param attributeNames
	 *           Makes sure, that all given attributes are present in the attribute-map.
	 */
	public void populateMissingAttributes(final Set<String> attributeNames)
	{
		// Set before the loop. From now on, contains(attribute, locale) checks only the attribute
		// key.
		allLanguagesLoaded = true;
		for (final String name : attributeNames)
		{
			if (!contains(name))
			{
				// Absent names get an explicit null, so contains reports them as present and
				// getAttribute returns null.
				this.values.put(name, null);
			}
		}
	}

}
