/*
 * Turns an attribute-value map for a managed object type into one where referenced objects are
 * replaced by their ids, using the type system's attribute definitions to decide how maps and
 * collections are handled. convertValues walks the entries once, skips excluded keys and fills a
 * new map, leaving the input untouched. Map attributes are split into a key list and a value list
 * that are converted separately, then joined again by createMapFromTwoLists.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ExternalStateConverter
{
	private final TypeSystem typeSystem;

	public ExternalStateConverter(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	public Map<String, Object> convertValues(final String typeCode, final Map<String, Object> values,
			final Set<String> excludedAttributes)
	{
		// A null input gives null rather than an empty map.
		if (values == null)
		{
			return null;
		}

		final Map<String, Object> convertedValues = new HashMap<>();
		final ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);


		for (final Map.Entry<String, Object> entry : values.entrySet())
		{
			if (excludedAttributes != null && excludedAttributes.contains(entry.getKey()))
			{
				continue;
			}

			final Attribute attribute = type.getAttribute(entry.getKey());

			// A referenced object whose id is still null is left out of the result altogether
			// instead of being stored as null.
			if (entry.getValue() instanceof ManagedObject)
			{
				final HybrisId id = ((ManagedObject) entry.getValue()).getId();
				if (id != null)
				{
					convertedValues.put(entry.getKey(), id);
				}
			}
			else if (entry.getValue() instanceof Map && attribute != null && attribute.isMap())
			{
				final MapAttribute mapAttribute = (MapAttribute) attribute;
				final Collection<Object> refKeys = new ArrayList<>();
				final Collection<Object> refValues = new ArrayList<>();

				// Keys of a managed object type are each replaced by their id, so for example a
				// map holding one entry from object A to 5 becomes a map from A's id to 5.
				if (mapAttribute.getKeyReference() instanceof ManagedObjectType)
				{
					final Collection<ManagedObject> keys = ((Map<ManagedObject, Object>) entry.getValue()).keySet();
					for (final ManagedObject ref : keys)
					{
						refKeys.add(ref.getId());
					}
				}
				else
				{
					refKeys.addAll(((Map<?, ?>) entry.getValue()).keySet());
				}

				if (mapAttribute.getValueReference() instanceof ManagedObjectType)
				{
					final Collection<?> value = ((Map<?, ?>) entry.getValue()).values();
					for (final Object ref : value)
					{
						// Values that are neither an id nor a ManagedObject, such as null, are
						// kept as they are, so the value list stays as long as the key list.
						if (ref instanceof HybrisId)
						{
							refValues.add(ref);
						}
						else if (ref instanceof ManagedObject)
						{
							refValues.add(((ManagedObject) ref).getId());
						}
						else
						{
							refValues.add(ref);
						}
					}
				}
				else
				{
					refValues.addAll(((Map<?, ?>) entry.getValue()).values());
				}

				// Both lists were filled from the same map, one element per entry, so pairing them
				// by position rebuilds the entries with converted keys and values.
				convertedValues.put(entry.getKey(), createMapFromTwoLists(refKeys, refValues));
			}
			else if (entry.getValue() instanceof Collection && attribute != null)
			{
				// Owned references without an id are dropped, so the new id list can be shorter
				// than the input; the result is always an ArrayList, even when the input was a
				// set.
				if (attribute.isOwnedReferenceCollection())
				{
					final Collection<HybrisId> refValue = new ArrayList<>();
					final Collection<ManagedObject> value = (Collection) entry.getValue();
					for (final ManagedObject ref : value)
					{
						if (ref.getId() != null)
						{
							refValue.add(ref.getId());
						}
					}
					convertedValues.put(entry.getKey(), refValue);
				}
				else if (attribute.isPrimitivePureCollection())
				{
					convertedValues.put(entry.getKey(), entry.getValue());
				}
			}
			else
			{
				// Plain values, nulls, and maps or collections whose attribute the type does not
				// define are copied unchanged.
				convertedValues.put(entry.getKey(), entry.getValue());
			}
		}

		return convertedValues;
	}

	// Pairs the elements of both collections in iteration order; both must have the same size.
	private Map<Object, Object> createMapFromTwoLists(final Collection<Object> keyCollection,
			final Collection<Object> valueCollection)
	{
		final Map<Object, Object> resultMap = new HashMap<>();

		final Iterator<Object> keyIterator = keyCollection.iterator();
		final Iterator<Object> valueIterator = valueCollection.iterator();

		while (keyIterator.hasNext() && valueIterator.hasNext())
		{
			resultMap.put(keyIterator.next(), valueIterator.next());
		}
		// An element left over in either iterator means the sizes differed, and the partly filled
		// map is discarded.
		if (keyIterator.hasNext() || valueIterator.hasNext())
		{
			throw new IllegalArgumentException("Different sizes of the collections!");
		}
		return resultMap;
	}
}
