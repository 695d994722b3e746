/*
 * Collects a managed object and everything reachable through its part-of attributes into one list
 * ordered for deletion, with dependents placed before the objects that hold them.
 * getObjectsForDeletion asks the type system whether the object's type has part-of relations, and
 * if so starts a depth-first walk in visitManagedObject. That method reads each part-of attribute
 * and passes collection elements, map values or a single foreign-key value to the addToResult
 * overloads, which resolve ids through the persistence manager and recurse. A visited map shared
 * across the walk stops repeated and cyclic visits.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions to support deletion of multiple {@link ManagedObject} as part of a cascading delete operation.
 *
 */
class CascadingDeleteHelper
{
	private static final Logger LOG = LoggerFactory.getLogger(CascadingDeleteHelper.class);


	private final PersistenceManager persistenceManager;
	private final TypeSystem typeSystem;

	public CascadingDeleteHelper(final PersistenceManager persistenceManager, final TypeSystem typeSystem)
	{
		this.persistenceManager = persistenceManager;
		this.typeSystem = typeSystem;
	}

	// ================================================================================================================
	// public

	/**
	 * Get all objects which are associated with the mo
	 *
	 * @param managedObject
	 * @return
	 */
	public List<ManagedObject> getObjectsForDeletion(final ManagedObject managedObject)
	{
		Preconditions.checkArgument(managedObject != null);

		final List<ManagedObject> toDelete;
		if (!typeSystem.getManagedObjectType(managedObject.getClass()).getPartOfRelations().isEmpty())
		{
			toDelete = new ArrayList<>();
			// Keyed by identity, not equals, so two distinct instances that compare equal are each
			// visited and listed.
			final Map<ManagedObject, Boolean> visited = new IdentityHashMap<>();
			visitManagedObject(managedObject, visited, toDelete);
		}
		else
		{
			// A type without part-of relations skips the walk; the returned one-element list
			// cannot be modified.
			toDelete = Collections.singletonList(managedObject);
		}
		return toDelete;
	}

	// ================================================================================================================
	// private

	private void visitManagedObject(final ManagedObject managedObject, final Map<ManagedObject, Boolean> visited,
			final List<ManagedObject> toDelete)
	{
		Preconditions.checkArgument(managedObject != null);

		// An object reached a second time is skipped, so each instance appears in the list at most
		// once.
		if (!visited.containsKey(managedObject))
		{
			// mark before descending so that cyclic part-of references terminate
			visited.put(managedObject, Boolean.TRUE);

			// Relations are looked up for each visited object's own class, so the part-of
			// relations of referenced types are followed too.
			final Collection<Attribute> partOfList = typeSystem.getManagedObjectType(managedObject.getClass())
					.getPartOfRelations();

			final GenericManagedObject gmo = ManagedObjectUtil.getGenericManagedObject(managedObject);
			for (final Attribute partOf : partOfList)
			{
				final Object value = gmo.getAttribute(partOf.getName());
				// A value that does not match the attribute's kind, such as null or a
				// non-collection under a collection attribute, adds nothing.
				if (partOf.isReferenceCollection() && value instanceof Collection)
				{
					addToResult((Collection<?>) value, visited, toDelete);
				}
				else if (partOf.isReferenceMap() && value instanceof Map)
				{
					addToResult(((Map<?, ?>) value).values(), visited, toDelete);
				}
				else if (partOf.isForeignKey())
				{
					addToResult(value, visited, toDelete);
				}
			}

			// we add this one last to the list in order of visiting
			// so the dependent objects will be in the list before this
			// one will be added
			toDelete.add(managedObject);
		}
	}

	private void addToResult(final Collection<?> values, final Map<ManagedObject, Boolean> visited,
			final List<ManagedObject> toDelete)
	{
		for (final Object value : values)
		{
			addToResult(value, visited, toDelete);
		}
	}

	private void addToResult(final Object value, final Map<ManagedObject, Boolean> visited, final List<ManagedObject> toDelete)
	{
		// The two checks are independent; a value that is neither an id nor a managed object,
		// including null, is dropped.
		if (value instanceof HybrisId)
		{
			addToResult((HybrisId) value, visited, toDelete);
		}
		if (value instanceof ManagedObject)
		{
			addToResult((ManagedObject) value, visited, toDelete);
		}
	}

	private void addToResult(final HybrisId value, final Map<ManagedObject, Boolean> visited,
			final List<ManagedObject> toDelete)
	{
		try
		{
			// Only a missing referenced object is tolerated: it is logged and left out of the
			// list, while any other exception from get propagates.
			visitManagedObject(persistenceManager.get(value), visited, toDelete);
		}
		catch (final ManagedObjectNotFoundException e)
		{
			LOG.warn("Referenced object {} not found, ignoring", value);
		}
	}

	private void addToResult(final ManagedObject value, final Map<ManagedObject, Boolean> visited,
			final List<ManagedObject> toDelete)
	{
		visitManagedObject(value, visited, toDelete);
	}

}
