/*
 * Resolves relation attributes lazily: single foreign-key references are resolved by HybrisId, and
 * collection relation ends are filled from the holder or from the RelationService. Resolved values
 * are cached in the inherited cache, and collections get the handler's change listener. When
 * stored ids no longer resolve to objects, the shrunk value is written back through setAttribute.
 * attach supplies the RelationService, which the collection path needs for entities that hold no
 * local ids.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.RelationService;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.utils.ChangeListener;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

@NotThreadSafe
public class RelationHandler extends AbstractCollectionHandler
{
	private RelationService relationService;

	public void attach(final PersistenceManager persistenceManager, final PersistenceService persistenceService,
			final RelationService relationService, final ChangeListener listener)
	{
		super.attach(persistenceManager, persistenceService, listener);
		this.relationService = relationService;
	}

	@Override
	public void reset()
	{
		// The whole cache is dropped before the base reset, so every relation is loaded again on
		// its next read.
		super.getCache().clear();
		super.reset();
	}

	@Override
	public void detach()
	{
		super.detach();
		this.relationService = null;
	}

	@Override
	public Object getAttribute(final Attribute descriptor, final AttributesHolder attributesHolder)
	{
		Object result = null;

		// Collection relation ends come first. Any other foreign key is handled here only if it is
		// not part-of, since part-of values belong to PartOfHandler; all other attributes give
		// null.
		if (descriptor.getRelationEnd() != null && descriptor.getRelationEnd().isCollection())
		{
			result = getRelationAttribute(descriptor, ((CollectionAttribute) descriptor).isSet(), attributesHolder);
		}
		else if (descriptor.isForeignKey() && !descriptor.isPartOfOnly())
		{
			result = getReferenceAttribute(descriptor, attributesHolder);
		}

		return result;
	}

	private ManagedObject getReferenceAttribute(final Attribute descriptor, final AttributesHolder attributesHolder)
	{
		final Object val = getFromCache(descriptor);
		if (val == ObjectUtils.NULL)
		{
			return null;
		}

		ManagedObject relation = (ManagedObject) val;

		if (relation == null)
		{
			// On a cache miss, the stored HybrisId is loaded as an object. If the id is set but no
			// object is found, the attribute is cleared so that the holder no longer holds a
			// dangling reference.
			final HybrisId id = (HybrisId) attributesHolder.getAttribute(descriptor);
			relation = id == null ? null : getManagedObject(id);

			if (id != null && relation == null)
			{
				setAttribute(descriptor, null);
			}
		}

		// The result is cached even when it is null.
		updateCache(descriptor, relation);
		return relation;
	}

	private Collection<ManagedObject> getRelationAttribute(final Attribute descriptor, final boolean set,
			final AttributesHolder attributesHolder)
	{
		final Object val = getFromCache(descriptor);
		if (val == ObjectUtils.NULL)
		{
			return null;
		}

		Collection<ManagedObject> relation = (Collection<ManagedObject>) val;

		if (relation == null)
		{
			// A new, empty change-aware collection is the result for an entity without an id,
			// because nothing can be stored for it yet.
			relation = CollectionFactory.createChangeAwareCollection(set, getListener());
			if (attributesHolder.getId() != null)
			{
				Map<String, Collection<HybrisId>> relationAttributes = null;
				// On the owning side, ids that the holder already has are used directly; otherwise
				// they are fetched from the RelationService for this one attribute name.
				if (attributesHolder.contains(descriptor.getName()) && descriptor.getRelationEnd().isOwner())
				{
					relationAttributes = new HashMap<>();
					relationAttributes.put(descriptor.getName(), (Collection<HybrisId>) attributesHolder.getAttribute(descriptor));
				}
				else
				{
					relationAttributes = relationService.getRelationAttributes(attributesHolder.getId(),
							Collections.singleton(descriptor.getName()));
				}
				final EntityRecord record = new EntityRecord(attributesHolder.getTenant(), attributesHolder.getTypeCode(),
						relationAttributes);
				// The fetched ids are merged into the holder as a record, so the holder keeps them
				// alongside its other attribute values.
				attributesHolder.mergeAttributes(record);
				final Collection<HybrisId> relationIds = relationAttributes.get(descriptor.getName());
				if (CollectionUtils.isNotEmpty(relationIds))
				{
					relation = convertToManagedObjects(relationIds, set);
					// A size mismatch means that some ids did not resolve to objects. For example,
					// 3 ids that give 2 objects cause the 2-element collection to be set back as
					// the attribute's value.
					if (relationIds.size() != relation.size())
					{
						setAttribute(descriptor, relation);
					}
				}
			}

			updateCache(descriptor, relation);
		}
		return relation;
	}

}
