/*
 * Copies an attribute-value map into a new map in which each ManagedObject reference is replaced
 * by its HybrisId. Top-level values, collection elements, and map keys and values are converted
 * one level deep; anything nested further is copied unchanged. A referenced object without an id
 * makes retrieveId throw an IllegalStateException naming its type code or class.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.GenericManagedObjectHandler;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*package*/class ManagedObjectReferenceConverter
{


	/**
	 * Converts all values that are instances of {@link ManagedObject} into their ID.
	 *
	 * @param values
	 *           collection that may contain instances of {@link ManagedObject} values
	 * @return collection without model objects
	 */
	public Map<String, Object> convertValues(final Map<String, Object> values)
	{
		// A null input gives a null result, not an empty map.
		if (values == null)
		{
			return null;
		}

		// The input map is not modified; results go into a new HashMap.
		final Map<String, Object> result = new HashMap<String, Object>();
		for (final Map.Entry<String, Object> entry : values.entrySet())
		{


			if (entry.getValue() instanceof ManagedObject)
			{
				result.put(entry.getKey(), retrieveId((ManagedObject) entry.getValue()));
			}
			else if (entry.getValue() instanceof Collection)
			{

				// The kind of the new collection is chosen by whether the source is a Set.
				// Elements are added in the source's iteration order.
				final Collection<Object> value = CollectionFactory.createCollection(((entry.getValue() instanceof Set)));
				final Collection<Object> collection = (Collection<Object>) entry.getValue();
				for (final Object o : collection)
				{
					if (o instanceof ManagedObject)
					{
						value.add(retrieveId((ManagedObject) o));
					}
					else
					{
						value.add(o);
					}

				}
				result.put(entry.getKey(), value);

			}
			else if (entry.getValue() instanceof Map)
			{

				// The copy is a HashMap whatever the source map type was. If two key objects map
				// to the same id, the later entry overwrites the earlier one.
				final Map<Object, Object> valueMap = new HashMap<>();
				final Map<Object, Object> map = (Map<Object, Object>) entry.getValue();

				for (final Map.Entry<Object, Object> e : map.entrySet())
				{
					Object key = e.getKey();
					Object value = e.getValue();


					if (e.getKey() instanceof ManagedObject)
					{
						key = retrieveId((ManagedObject) e.getKey());
					}

					if (e.getValue() instanceof ManagedObject)
					{
						value = retrieveId((ManagedObject) e.getValue());
					}
					valueMap.put(key, value);

				}
				result.put(entry.getKey(), valueMap);

			}


			else
			{
				// Other values, nulls included, are copied as they are.
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}


	/**
	 * Throws instead of returning null, so an unsaved referenced object stops the whole
	 * conversion.
	 */
	private HybrisId retrieveId(final ManagedObject managedObject)
	{
		HybrisId id = managedObject.getId();
		if (id == null)
		{
			String message;
			// The proxy case is checked first so the message can name the type code rather than a
			// proxy class.
			if (managedObject instanceof GenericManagedObjectHandler)
			{
				message = " ManagedObject type: "
						+ ((GenericManagedObjectHandler) managedObject).getGenericManagedObject().getTypeCode();
			}
			else if (managedObject instanceof GenericManagedObject)
			{
				message = " ManagedObject type: " + ((GenericManagedObject) managedObject).getTypeCode();
			}
			else
			{
				message = " ManagedObject class: " + managedObject.getClass();
			}

			throw new IllegalStateException("Retrieving records for unresolved models." + message);
		}
		return id;
	}

}
