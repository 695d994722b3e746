/*
 * Builds, applies and reads the relation attributes of one entity. Each public method resolves the
 * managed type from the id's type code. It then decides per attribute from its RelationEnd:
 * whether the attribute is a one2many or many2many end and whether this side is the owner. Writes
 * are gathered into a name-to-value change map and then persisted through the inherited update
 * methods. Reads put the related ids into a name-keyed map. For one2many ends the ids come from a
 * search on the many side; for many2many ends they come from the attribute stored on the entity
 * itself.
 */
package com.calvitro.kernel.persistence.impl;

import com.google.common.collect.Iterators;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.RelationService;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Attribute.RelationType;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.RelationEnd;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRelationService extends AbstractCollectionService implements RelationService
{
	private static final Logger LOG = LoggerFactory.getLogger(DefaultRelationService.class);

	@Override
	public void removeRelationAttributes(final HybrisId id)
	{
		final ManagedObjectType type = getTypeSystem().getManagedObjectType(id.getTypeCode());
		final Map<String, Object> changes = new HashMap<String, Object>();
		// Asks the type for its many2many relation attributes, passing the Boolean flag TRUE and
		// no name filter.
		final Collection<Attribute> relationAttributes = type.getRelations(null, RelationType.many2many, Boolean.TRUE);
		for (final Attribute attribute : relationAttributes)
		{
			// An empty list per attribute makes the single update below clear every such relation
			// at once.
			changes.put(attribute.getName(), Collections.emptyList());
		}
		update(id, changes);
	}

	@Override
	public EntityRecord getRelationAttributesForUpdate(final HybrisId id,
			final Map<String, Collection<HybrisId>> values)
	{
		final ManagedObjectType type = getTypeSystem().getManagedObjectType(id.getTypeCode());
		final Map<String, Object> changes = new HashMap<String, Object>();
		for (final Entry<String, Collection<HybrisId>> entry : values.entrySet())
		{
			// Entries whose attribute has no relation end are skipped and never reach the change
			// map.
			final Attribute attribute = type.getAttribute(entry.getKey());
			final RelationEnd relation = attribute.getRelationEnd();
			if (relation != null)
			{
				// The non-owning side of a one2many is only logged. Its value is dropped, so the
				// caller's map is partly ignored without an error.
				if (relation.getRelationType() == RelationType.one2many && !relation.isOwner())
				{
					LOG.warn("Updating a relation on the not owning side is not supported, ignoring relation changes for "
							+ id.getTypeCode() + '.' + attribute.getName() + " [" + id + ']');
				}
				else if (relation.getRelationType() == RelationType.many2many && relation.isOwner())
				{
					// An owning many2many end stores the whole id collection converted to an id
					// list.
					changes.put(entry.getKey(), convertToIdList(entry.getValue()));
				}
				else
				{
					// Every other relation end is written only when it is a foreign key and a
					// non-null value was given. A null value leaves the attribute unchanged rather
					// than clearing it.
					if (attribute.isForeignKey())
					{
						if (entry.getValue() != null)
						{
							changes.put(entry.getKey(), convert(entry.getValue()));
						}
					}
				}
			}
		}
		// The record is built even when no entry qualified, so the change map may be empty.
		return createEntityRecord(id, changes);
	}

	@Override
	public void updateRelationAttributes(final HybrisId id,
			final Map<String, Collection<HybrisId>> values)
	{
		// Uses the same filtering as getRelationAttributesForUpdate, so skipped entries are never
		// written.
		final EntityRecord record = getRelationAttributesForUpdate(id, values);
		update(record);
	}

	@Override
	public Map<String, Collection<HybrisId>> getRelationAttributes(final HybrisId id, final Set<String> attributes)
	{
		final Map<String, Collection<HybrisId>> result = new HashMap<>();
		final ManagedObjectType type = getTypeSystem().getManagedObjectType(id.getTypeCode());
		// Passes the requested names as the filter and leaves relation type and flag unset.
		final Collection<Attribute> versatileRelations = type.getRelations(attributes, null, null);

		for (final Attribute attribute : versatileRelations)
		{
			addRelationAttributes(id, attribute, result);
		}

		return result;
	}

	/**
	 * Only collection ends contribute. An attribute is left out of the result when its one2many
	 * search has no iterable, when the entity record cannot be read, or when the relation type is
	 * neither one2many nor many2many.
	 */
	private void addRelationAttributes(final HybrisId id, final Attribute descriptor,
			final Map<String, Collection<HybrisId>> result)
	{
		final RelationEnd relation = descriptor.getRelationEnd();
		if (relation.isCollection())
		{
			// The cast assumes every collection relation attribute is a CollectionAttribute. isSet
			// decides whether duplicate ids collapse.
			final Collection<HybrisId> keyResult = CollectionFactory
					.createCollection(((CollectionAttribute) descriptor).isSet());
			Iterable<HybrisId> iter = null;
			final Attribute counterPart = relation.getCounterPart();
			if (relation.getRelationType() == RelationType.one2many)
			{
				// The ids live on the many side, so the entities there whose counterpart attribute
				// points at this id are searched.
				iter = findRelatedEntitiesInOneToManyRelation(id, descriptor.getTypeForRelation(), counterPart.getName());
			}
			else if (relation.getRelationType() == RelationType.many2many)
			{
				final EntityRecord record = getPersistenceService().read(id, Collections.singleton(descriptor.getName()), null);
				if (record != null)
				{
					// A many2many end is stored on the entity itself, so only that one attribute
					// is read.
					iter = (Iterable<HybrisId>) record.getAttribute(descriptor.getName());
				}
			}

			if (iter != null)
			{
				// Copies the ids into a fresh collection, so a set-typed attribute drops repeated
				// ids.
				Iterators.addAll(keyResult, iter.iterator());
				result.put(descriptor.getName(), keyResult);
			}

		}
	}

	private Iterable<HybrisId> findRelatedEntitiesInOneToManyRelation(final HybrisId idAtOneEnd, final String typeCodeAtManyEnd,
			final String attributeNameAtManyEnd)
	{
		// The guard skips building the message string when trace logging is off.
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Fetching relation for " + idAtOneEnd + " to " + typeCodeAtManyEnd + '.' + attributeNameAtManyEnd);
		}
		// The search runs in the tenant that is current at call time, not necessarily the tenant
		// of idAtOneEnd.
		final CriteriaQueryBuilder builder = new CriteriaQueryBuilder(typeCodeAtManyEnd, getTenantContextService()
				.getCurrentTenant());
		final Criteria criteria = builder.where(RawRestrictions.eq(attributeNameAtManyEnd, idAtOneEnd)).getCriteria();
		final List<HybrisId> result = new ArrayList<>();
		final List<EntityRecord> records = getPersistenceService().search(criteria, null, null, null);
		for (final EntityRecord entityRecord : records)
		{
			// Only the ids of the matching records are kept. An empty search yields an empty list,
			// never null.
			result.add(entityRecord.getHybrisId());
		}
		return result;
	}
}
