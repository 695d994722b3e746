/*
 * Serves map-valued attributes through the per-attribute cache of AbstractCollectionHandler. On
 * first access the map is taken from the holder or read from persistence and written back to the
 * holder. References are then turned into ManagedObjects where the key or value type is a managed
 * type. The map is wrapped in a ChangeAwareMap that reports edits to the handler's listener.
 * setAttribute stores a copy of the given map, and addChanges adds each cached map that isChanged
 * reports to the change set.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.utils.ChangeAwareMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class MapHandler extends AbstractCollectionHandler
{
	@Override
	public Object getAttribute(final Attribute attributeType, final AttributesHolder attributesHolder)
	{
		// Non-map attributes yield null; loadAllMaps relies on this when it passes every attribute
		// of a type.
		if( attributeType.isMap()) {
			return getMapAttribute((MapAttribute) attributeType, attributesHolder);
		}
		return null;
	}

	/**
	 * @param attributeType
	 * @param attributesHolder
	 * @return
	 */
	private Object getMapAttribute(final MapAttribute attributeType, final AttributesHolder attributesHolder)
	{
		final Object rawCachedValue = getFromCache(attributeType);
		Map<Object, Object> map = (Map) rawCachedValue;
		// Work happens only on a cache miss. Later calls return the same cached ChangeAwareMap, so
		// edits made through it persist.
		if (rawCachedValue == null)
		{
			// Without an id nothing is read: the value the holder holds is used, else an empty
			// ChangeAwareMap is cached, so edits on a new object are still tracked.
			if (attributesHolder.getId() != null || attributesHolder.contains(attributeType.getName()))
			{
				map = new HashMap<>();
				Map<Object, Object> attribute = null;
				// A value already in the holder takes priority over a read.
				if (attributesHolder.contains(attributeType.getName()))
				{
					attribute = (Map) attributesHolder.getAttribute(attributeType);
				}
				else
				{
					// The outer condition ensures an id exists here, since the attribute is not in
					// the holder.
					final EntityRecord mapRecord = getPersistenceService().read(attributesHolder.getId(),
							Collections.singleton(attributeType.getName()), null);
					attribute = (Map) mapRecord.getAttribute(attributeType.getName());
				}

				if (attribute != null)
				{
					map.putAll(attribute);
				}
				// The holder gets the raw id-based copy before conversion, so a later contains
				// check is true and no second read happens.
				attributesHolder.mergeAttributes(new EntityRecord(attributesHolder.getTenant(), attributesHolder.getTypeCode(),
						Collections.singletonMap(attributeType.getName(), map)));
				// convertToManagedObjects already returns a ChangeAwareMap, which the next line
				// wraps once more.
				map = convertToManagedObjects(attributeType, map);
			}
			// Map is null only when there was no id and no holder value, giving an empty tracked
			// map.
			map = new ChangeAwareMap(map == null ? new HashMap<>() : map, getListener());
			updateCache(attributeType, map);
		}

		return map;
	}

	/**
	 * @param attributeType
	 * @param value
	 * @return
	 */
	protected Map<Object, Object> convertToManagedObjects(final MapAttribute attributeType, final Map<Object, Object> value)
	{

		// Keys and values are converted independently, each only when its referenced type is a
		// ManagedObjectType.
		final boolean convertKey = attributeType.getKeyReference() instanceof ManagedObjectType;

		final boolean convertValue = attributeType.getValueReference() instanceof ManagedObjectType;

		Map<Object, Object> newValue = value;
		if (MapUtils.isNotEmpty(value) && (convertKey || convertValue))
		{
			newValue = new HashMap<>();
			for (final Map.Entry<Object, Object> entry : value.entrySet())
			{
				final Object key;
				final Object val;
				if (convertKey)
				{
					// When no object is found for the id, the raw id is kept as the key.
					final ManagedObject keyCTX = getManagedObject((HybrisId) entry.getKey());
					key = (keyCTX != null) ? keyCTX : entry.getKey();
				}
				else
				{
					key = entry.getKey();
				}
				if (convertValue)
				{
					// Null values stay null instead of being looked up.
					final ManagedObject valueCTX = entry.getValue() == null ? null : getManagedObject((HybrisId) entry.getValue());
					val = (valueCTX != null) ? valueCTX : entry.getValue();
				}
				else
				{
					val = entry.getValue();
				}


				newValue.put(key, val);
			}
		}
		// Empty maps, or maps with nothing to convert, are wrapped as given.
		return new ChangeAwareMap(newValue == null ? new HashMap<>() : newValue, getListener());

	}

	@Override
	public void setAttribute(final Attribute attributeType, final Object value)
	{
		// A value that is not a Map fails here with a ClassCastException.
		final Map<?, ?> valueMap = (Map<?, ?>) value;
		Map<Object, Object> newMap;
		// Null is stored as an empty map. A non-null map is copied, so later changes to the
		// caller's map are not seen.
		if (valueMap == null)
		{
			newMap = new HashMap<>();
		}
		else
		{
			newMap = new HashMap<>(valueMap);
		}
		super.setAttribute(attributeType, newMap);
	}


	public void loadAllMaps(final ManagedObjectType type, final AttributesHolder attributesHolder)
	{
		final HybrisId id = attributesHolder.getId();
		// An object without an id has nothing stored, so no maps are loaded.
		if (id != null)
		{
			final Collection<Attribute> attributes = type.getAttributes();
			for (final Attribute attributeType : attributes)
			{
				// Called for its side effect of filling the cache; non-map attributes return null
				// and are ignored.
				getAttribute(attributeType, attributesHolder);
			}
		}
	}

	@Override
	public void addChanges(final Map<String, Object> changes)
	{
		// Only maps in the cache are checked, so a map that was never accessed is never reported
		// as changed.
		for (final Map.Entry<Attribute, Object> e : getCache().entrySet())
		{
			if (isChanged(e.getKey().getName(), e.getValue()))
			{
				changes.put(e.getKey().getName(), e.getValue());
			}
		}

	}
}
