/*
 * Resolves pure collection attributes of a holder with caching. A cached collection is returned as
 * is; otherwise the value comes from the holder's own attributes or from a single-attribute read
 * through the persistence service, is wrapped in a change-aware collection tied to the handler's
 * listener, merged back into the holder, converted to managed objects or enum constants as the
 * element type requires, and cached.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang3.ObjectUtils;

public class CollectionHandler extends AbstractCollectionHandler
{
	@Override
	public Object getAttribute(final Attribute descriptor, final AttributesHolder attributesHolder)
	{
		if (descriptor.isPureCollection())
		{
			final CollectionAttribute collectionAttribute = (CollectionAttribute) descriptor;
			return getCollectionAttribute(collectionAttribute, collectionAttribute.isSet(), attributesHolder);
		}
		// Attributes that are not pure collections yield null.
		return null;
	}

	private Collection<?> getCollectionAttribute(final CollectionAttribute descriptor, final boolean set,
			final AttributesHolder attributesHolder)
	{
		final Object val = getFromCache(descriptor);
		Collection<Object> collection = null;
		// A cached ObjectUtils.NULL marks a value known to be absent: loading is skipped and a new
		// empty collection is cached in its place.
		if (val == null || val == ObjectUtils.NULL)
		{
			// A holder without an id has nothing stored, so it gets the value it holds, else an
			// empty collection.
			if ((attributesHolder.getId() != null || attributesHolder.contains(descriptor.getName())) && val != ObjectUtils.NULL)
			{
				final Collection<Object> attribute;
				if (attributesHolder.contains(descriptor.getName()))
				{
					attribute = (Collection<Object>) attributesHolder.getAttribute(descriptor);
				}
				else
				{
					final EntityRecord collectionRecord = getPersistenceService().read(attributesHolder.getId(),
							Collections.singleton(descriptor.getName()), null);
					attribute = (Collection<Object>) collectionRecord.getAttribute(descriptor.getName());
				}
				if (attribute != null)
				{
					collection = CollectionFactory.createChangeAwareCollection(set, attribute, getListener());
				}
				else
				{
					collection = CollectionFactory.createChangeAwareCollection(set, getListener());
				}
				// The unconverted change-aware collection is what gets merged into the holder.
				attributesHolder.mergeAttributes(new EntityRecord(attributesHolder.getTenant(), attributesHolder.getTypeCode(),
						Collections.singletonMap(descriptor.getName(), collection)));
				if (!descriptor.isPrimitivePureCollection())
				{
					// Conversion happens after the merge, so only the returned and cached
					// collection holds managed objects.
					collection = (Collection<Object>) (Collection) convertToManagedObjects(collection, set);
				}
				if ((Object) descriptor.getElementType() instanceof EnumerationType)
				{
					collection = convertToEnums(collection, set, (EnumerationType) (Object) descriptor.getElementType());
				}
			}
			if (collection == null)
			{
				collection = CollectionFactory.createChangeAwareCollection(set, getListener());
			}
			updateCache(descriptor, collection);
		}
		else
		{
			collection = (Collection<Object>) val;
		}

		return collection;
	}

	/**
	 * Enum elements pass through; others are turned into strings and looked up by constant name,
	 * which throws if no constant matches. A set result drops duplicates, a list keeps order.
	 */
	private Collection<Object> convertToEnums(final Collection<Object> collection, final boolean set,
			final EnumerationType enumerationType)
	{
		final Collection<Object> result = set ? new HashSet<Object>() : new ArrayList<Object>();
		final Class<? extends Enum> enumType = (Class<? extends Enum>) enumerationType.getClazz();
		for (final Object element : collection)
		{
			result.add((element instanceof Enum) ? element : Enum.valueOf(enumType, String.valueOf(element)));
		}
		return CollectionFactory.createChangeAwareCollection(set, result, getListener());
	}


}
