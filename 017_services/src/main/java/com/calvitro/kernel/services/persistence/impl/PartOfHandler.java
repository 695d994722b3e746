/*
 * Loads, caches and tracks part-of attributes, whose values are owned by one parent and are stored
 * inline as EntityRecord values rather than by id. getAttribute answers from the handler cache, or
 * converts the holder's records into managed objects through the type system and the persistence
 * manager and then caches them. Loaded and assigned values get a change listener where their type
 * allows it, so that edits inside a child reach the parent. Single values use the handler's own
 * listener, and collection elements use their owning collection. addChanges and
 * addConvertedChanges report changed cache entries, either as objects or turned back into records.
 * attach must run before any read that builds objects, because it supplies the type system.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.utils.ChangeAware;
import com.calvitro.kernel.utils.ChangeAwareCollection;
import com.calvitro.kernel.utils.ChangeListener;
import com.calvitro.kernel.utils.ChangePropagator;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This special case handler handles childrens of complex types. Children of complex types are always
 * owned by exact one parent.
 */
public class PartOfHandler extends AbstractCollectionHandler
{
	/**
	 * Set by attach and cleared by detach; getManagedObject dereferences it, so reads that create
	 * objects fail while the handler is detached.
	 */
	private TypeSystem typeSystem;

	/**
	 * Overwritten to keep the change listener of the value(s) in sync: a removed value loses its listener,
	 * a new value gets the listener of this handler.
	 * 
	 */
	@Override
	public void setAttribute(final Attribute descriptor, final Object value)
	{
		// Only a single managed object, a collection or null is accepted; anything else is
		// rejected before the cache is touched.
		if (value != null && !(value instanceof ManagedObject) && !(value instanceof Collection<?>))
		{
			throw new IllegalArgumentException("value has to be of type ManagedObject or Collection<ManagedObject>");
		}
		// Only when the attribute is cleared does the previously cached value lose its listener,
		// so a removed child stops notifying this parent.
		if (value == null)
		{
			final Object fromCache = getFromCache(descriptor);
			if (fromCache != null)
			{
				setChangeListener(fromCache, null);
			}
		}

		// The new value is stored first and then wired to this handler's listener; for null or for
		// a plain collection that is not a ChangePropagator, setChangeListener does nothing.
		super.setAttribute(descriptor, value);

		setChangeListener(value, getListener());
	}

	@Override
	public Object getAttribute(final Attribute descriptor, final AttributesHolder attributesHolder)
	{
		// ObjectUtils.NULL in the cache marks an attribute cached as null, which is distinct from
		// a Java null that means not yet cached.
		Object value = getFromCache(descriptor);
		if (value instanceof ManagedObject || value instanceof Collection<?>)// NOPMD
		{
			return value;
		}
		else
		{
			if (value == ObjectUtils.NULL)
			{
				return null;
			}
			else if (value != null)
			{
				throw new IllegalStateException("wrong type of object in cache");
			}
			else
			{
				if (descriptor.isCollection())
				{
					// A collection is always built and cached on a cache miss, even when the
					// holder has no value, so the caller gets an empty change-aware collection
					// rather than null.
					return getCollection((CollectionAttribute) descriptor, attributesHolder.getAttribute(descriptor));
				}
				else
				{
					value = attributesHolder.getAttribute(descriptor);

					// A missing single child is not cached, so the holder is asked again on the
					// next read.
					if (value == null)
					{
						return null;
					}
					// Non-null holder values must be EntityRecords; the converted object is cached
					// so that later reads return the same instance.
					final ManagedObject mo = getManagedObject(value);
					updateCache(descriptor, mo);
					return mo;//NOPMD
				}
			}
		}

	}

	/**
	 * Turns the holder's records into a change-aware collection, which is a set or a list
	 * according to the attribute, and caches it.
	 */
	private Collection<? extends ManagedObject> getCollection(final CollectionAttribute collectionAttribute, final Object value)
	{
		final ChangeAwareCollection<? extends ManagedObject> ret;
		if (value == null || value == ObjectUtils.NULL)
		{
			ret = CollectionFactory.createChangeAwareCollection(collectionAttribute.isSet(), getListener());
		}
		else
		{
			@SuppressWarnings("unchecked")
			final Collection<EntityRecord> records = (Collection<EntityRecord>) value;
			// Elements are first created with no listener, because the collection that will listen
			// to them does not exist yet. The HashSet keeps each equal object only once, even for
			// list attributes.
			final Collection<ManagedObject> initial = new HashSet<>(records.size());
			for (final EntityRecord record : records)
			{
				initial.add(getManagedObject(record, null));
			}
			ret = CollectionFactory.createChangeAwareCollection(collectionAttribute.isSet(), initial, getListener());
			// Each element reports to the collection, which in turn reports to the handler's
			// listener, so a change in one element marks the whole attribute.
			for (final ManagedObject mo : initial)
			{
				setChangeListener(mo, ret);
			}
		}
		updateCache(collectionAttribute, ret);
		return ret;
	}

	@Override
	protected ManagedObject getManagedObject(final Object value)
	{
		return getManagedObject(value, getListener());
	}

	/**
	 * Resolves the concrete model class from the record's type code, then lets the persistence
	 * manager build the object from the record's value map.
	 */
	private ManagedObject getManagedObject(final Object value, final ChangeListener changeListener)
	{
		if (!(value instanceof EntityRecord))
		{
			throw new IllegalStateException("wrong type of object in attributes holder");
		}
		final EntityRecord entityRecord = (EntityRecord) value;
		final Class<? extends ManagedObject> modelClass = (Class<? extends ManagedObject>) typeSystem//
				.getManagedObjectType(entityRecord.getTypeCode())//
				.getClazz();
		final ManagedObject managedObject = getPersistenceManager().create(modelClass, entityRecord.getValuesMap());
		setChangeListener(managedObject, changeListener);
		return managedObject;
	}

	@Override
	public void addChanges(final Map<String, Object> changesAcc)
	{
		// Reports each changed cache entry under its attribute name as the live object or
		// collection; the NULL marker becomes a real null.
		for (final Map.Entry<Attribute, Object> cacheEntry : getCache().entrySet())
		{
			if (isChanged(cacheEntry.getKey().getName(), cacheEntry.getValue()))
			{
				changesAcc.put(cacheEntry.getKey().getName(), cacheEntry.getValue() == ObjectUtils.NULL ? null : cacheEntry.getValue());
			}
		}
	}

	/**
	 * Same selection as addChanges, but values are turned back into storage form: one EntityRecord
	 * for a single child and a HashSet of records for a collection.
	 */
	public void addConvertedChanges(final Map<String, Object> changesAcc)
	{
		for (final Map.Entry<Attribute, Object> cacheEntry : getCache().entrySet())
		{
			if (isChanged(cacheEntry.getKey().getName(), cacheEntry.getValue()))
			{
				if (cacheEntry.getValue() == ObjectUtils.NULL)
				{
					changesAcc.put(cacheEntry.getKey().getName(), null);
				}
				else if (cacheEntry.getKey().isCollection())
				{
					final Collection<ManagedObject> objects = (Collection<ManagedObject>) cacheEntry.getValue();
					final Collection<EntityRecord> changes = new HashSet<>();
					for (final ManagedObject obj : objects)
					{
						changes.add(ManagedObjectUtil.getGenericManagedObject(obj).getRecord());
					}
					changesAcc.put(cacheEntry.getKey().getName(), changes);
				}
				else
				{
					final GenericManagedObject genericManagedObject = ManagedObjectUtil
							.getGenericManagedObject((ManagedObject) cacheEntry.getValue());
					changesAcc.put(cacheEntry.getKey().getName(), genericManagedObject.getRecord());
				}
			}
		}
	}

	/**
	 * This handler is chosen only for attributes marked part-of-only.
	 */
	public boolean handles(final Attribute attribute)
	{
		return attribute.isPartOfOnly();
	}

	/**
	 * Managed objects are reached through their generic backing object; collections only if they
	 * implement ChangePropagator. Any other value is ignored.
	 */
	private void setChangeListener(final Object object, final ChangeListener changeListener)
	{
		if (object instanceof ManagedObject)
		{
			final GenericManagedObject genericManagedObject = ManagedObjectUtil.getGenericManagedObject((ManagedObject) object);
			genericManagedObject.setChangeListener(changeListener);
		}
		else if (object instanceof ChangePropagator)
		{
			((ChangePropagator) object).setChangeListener(changeListener);
		}
	}

	/**
	 * The type system is stored only here, so this overload, not the inherited attach, has to be
	 * used for this handler.
	 */
	public void attach(final PersistenceManager persistenceManager, final PersistenceService persistenceService,
			final TypeSystem typeSystem, final ChangeListener listener)
	{
		super.attach(persistenceManager, persistenceService, listener);
		this.typeSystem = typeSystem;
	}

	@Override
	public void detach()
	{
		super.detach();
		this.typeSystem = null;
	}

	/**
	 * Unlike a full reset, the cache is kept. Cached collections only have their touched state
	 * cleared, and the pending change set is emptied.
	 */
	@Override
	protected void reset()
	{

		final Collection<Object> values = getCache().values();
		for (final Object val : values)
		{
			if (val instanceof ChangeAwareCollection<?>)
			{
				@SuppressWarnings("unchecked")
				final ChangeAware changeAwareCollection = (ChangeAware) val;
				changeAwareCollection.untouch();
			}
		}

		getChanges().clear();
	}

}
