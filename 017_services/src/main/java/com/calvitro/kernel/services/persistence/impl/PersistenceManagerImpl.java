/*
 * Keeps the unit of work for one transaction: it tracks managed objects, moves each through its
 * persistence states, and writes queued deletes and new or dirty objects to the persistence
 * service when it flushes. Objects come in through attach, create, createOrUpdate, get, queries
 * and iteration. Objects without an id are kept in an identity-keyed map, objects with an id in an
 * id-keyed map, and part-of-only objects in a third map. Removal queues ids in toDelete until
 * flush writes them and moves them to deletedIds. As a Spring TransactionSynchronization, it
 * flushes before commit, detaches tracked objects after commit and passes on the collected events,
 * and on completion marks itself invalid and resets object states after a rollback. Reads and
 * writes check the current tenant.
 */
package com.calvitro.kernel.services.persistence.impl;

import static com.calvitro.kernel.api.PersistenceState.DETACHED_CLEAN;
import static com.calvitro.kernel.api.PersistenceState.DETACHED_DIRTY;
import static com.calvitro.kernel.api.PersistenceState.PERSISTENT_CLEAN;
import static com.calvitro.kernel.api.PersistenceState.PERSISTENT_DELETED;
import static com.calvitro.kernel.api.PersistenceState.PERSISTENT_DIRTY;
import static com.calvitro.kernel.api.PersistenceState.PERSISTENT_NEW;
import static com.calvitro.kernel.api.PersistenceState.PERSISTENT_NEW_DELETED;
import static com.calvitro.kernel.api.PersistenceState.TRANSIENT;

import com.google.common.base.Preconditions;
import com.calvitro.commons.context.LocaleService;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantSecurityException;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.LoadInterceptor;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.ManagedObjectCallback;
import com.calvitro.kernel.api.Page;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.api.PreFlushInterceptor;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.api.SequenceService;
import com.calvitro.kernel.api.UniqueIndexDiadic;
import com.calvitro.kernel.api.UniqueIndexMultiple;
import com.calvitro.kernel.api.UniqueIndexSingle;
import com.calvitro.kernel.api.UniqueIndexTriadic;
import com.calvitro.kernel.api.exceptions.DetachedObjectException;
import com.calvitro.kernel.api.exceptions.InvalidTransitionException;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.api.exceptions.ValidationException;
import com.calvitro.kernel.api.query.QueryBuilder;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.EntityRecordUtil;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.PrimaryKeyUtils;
import com.calvitro.kernel.persistence.RelationService;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.persistence.criteria.QueryBuilderImpl;
import com.calvitro.kernel.persistence.criteria.UpdateQueryImpl;
import com.calvitro.kernel.persistence.event.DefaultKernelEvent;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.LazyLoadStrategy;
import com.calvitro.kernel.services.persistence.ManagedObjectFactory;
import com.calvitro.kernel.services.query.QueryPageImpl;
import com.calvitro.kernel.services.query.TypedCriteriaQuery;
import com.calvitro.kernel.services.tracking.TrackingDefinitionRegistry;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * One instance is bound under the proxy key as a Spring transaction resource; its maps and flags
 * are plain collections with no locking, as the annotation marks.
 */
@NotThreadSafe
public class PersistenceManagerImpl implements PersistenceManager, TransactionSynchronization {
	private static final Logger LOG = LoggerFactory.getLogger(PersistenceManagerImpl.class);
	/**
	 * First segment of the sequence names built in setGeneratedAttributes, which take the form
	 * prefix|persistence name|attribute name.
	 */
	private static final String TYPE_SYSTEM_SEQ_PREFIX = "typeSystem";

	/**
	 * Objects that have no id yet, keyed by the identity of their generic object so two objects
	 * with equal contents stay separate; afterPersist moves them into idMap once flush has given
	 * them ids.
	 */
	private final Map<GenericManagedObject, ManagedObject> newObjects = new IdentityHashMap<>();
	/**
	 * Ids whose delete flush has already written; get, queries, search and iterate treat them as
	 * gone until detachAll or a rollback clears the set.
	 */
	private final Set<HybrisId> deletedIds = new HashSet<>();
	/**
	 * Ids queued for deletion; the next flush writes them in one batch, copies them into
	 * deletedIds and clears this set.
	 */
	private final Set<HybrisId> toDelete = new HashSet<>();
	/**
	 * Ids that flush must insert rather than update even though the object already carries an id;
	 * merge and getOrCreate fill it, and flush drops each id once its object has been persisted.
	 */
	private final Set<HybrisId> toInsert = new HashSet<>();
	/**
	 * Tracked objects that have an id; get, queries and iterate hand back these instances instead
	 * of building new ones, so within this manager an id maps to one instance.
	 */
	private final Map<HybrisId, ManagedObject> idMap = new HashMap<>();
	/**
	 * Events that persistenceService returned from flush for delivery after commit; afterCommit
	 * passes them back through synchronizeWithTransaction.
	 */
	private final Set<DefaultKernelEvent> transactionalEvents = new HashSet<>();

	// this is not cleared on flush, only on detachAll() and after rollback
	private final Map<GenericManagedObject, ManagedObject> partOfOnlyObjects = new IdentityHashMap<>();


	/**
	 * Key under which resume binds this manager as a transaction resource and under which suspend,
	 * afterCompletion and unbind remove it.
	 */
	private final Object proxy;
	private final TypeSystem typeSystem;
	private final ManagedObjectFactory managedObjectFactory;
	private final LocaleService localeService;
	private final PersistenceService persistenceService;
	private final RelationService relationService;
	private final LazyLoadStrategy lazyLoadStrategy;
	private final Validator validator;
	private final TransitiveAttributeResolver transitiveAttributeResolver;

	/**
	 * Serves as the transaction flag: afterCompletion sets it to false, after which flush throws
	 * and assertTransactionRunning refuses create and remove.
	 */
	private boolean valid = true;
	private final ValueConverter converter;
	/**
	 * When true, search flushes pending changes first, so the query also sees objects that were
	 * changed in memory but not yet written.
	 */
	private boolean flushBeforeQuery;
	private final TenantContextService tenantContextService;
	private final CascadingDeleteHelper cascadingDeleteHelper;
	private final TrackingDefinitionRegistry trackingDefinitionRegistry;
	private final SequenceService sequenceService;

	private final List<LoadInterceptor> loadInterceptors;
	private final List<PreFlushInterceptor> preFlushInterceptors;



	public PersistenceManagerImpl(final Object proxy, final TypeSystem typeSystem, final ManagedObjectFactory managedObjectFactory,
			final LocaleService localeService, final PersistenceService persistenceService,
			final RelationService relationService, final LazyLoadStrategy lazyLoadStrategy,
			final TrackingDefinitionRegistry trackingDefinitionRegistry, final ValueConverter converter,
			final TenantContextService tenantContextService, final boolean flushBeforeQuery, final Validator validator,
			final TransitiveAttributeResolver transitiveAttributeResolver, final SequenceService sequenceService,
            final List<LoadInterceptor> loadInterceptors,final List<PreFlushInterceptor> preFlushInterceptors)
    {

		this.validator = validator;
		this.proxy = proxy;
		this.typeSystem = typeSystem;
		this.managedObjectFactory = managedObjectFactory;
		this.localeService = localeService;
		this.persistenceService = persistenceService;
		this.relationService = relationService;
		this.lazyLoadStrategy = lazyLoadStrategy;
		this.trackingDefinitionRegistry = trackingDefinitionRegistry;
		this.converter = converter;
		this.tenantContextService = tenantContextService;
		this.flushBeforeQuery = flushBeforeQuery;
		this.transitiveAttributeResolver = transitiveAttributeResolver;
		this.sequenceService = sequenceService;
		this.preFlushInterceptors = preFlushInterceptors;
		// The helper is given this manager and the type system, and remove(ManagedObject) asks it
		// for the full list of objects to delete.
		cascadingDeleteHelper = new CascadingDeleteHelper(this, typeSystem);
		this.loadInterceptors = loadInterceptors;
		LOG.debug("New PersistenceManager created: {}", this);
	}


	@Override
	public void attach(final ManagedObject entity)
	{
		// Delegates to attachInternal, which getOrCreate also uses directly.
		attachInternal(entity);
	}

	private void attachInternal(final ManagedObject entity)
	{
		// getGenericManagedObject first detaches the entity from any other manager it is bound to,
		// so the attach call that follows binds it here.
		final GenericManagedObject genericManagedObject = getGenericManagedObject(entity);
		genericManagedObject.attach(typeSystem, this, localeService, persistenceService, relationService, managedObjectFactory);
		final PersistenceState state = genericManagedObject.getPersistenceState();
		// Maps each state to its attached counterpart: TRANSIENT becomes PERSISTENT_NEW,
		// DETACHED_CLEAN becomes PERSISTENT_CLEAN and DETACHED_DIRTY becomes PERSISTENT_DIRTY,
		// while persistent states stay as they are and deleted ones cannot come back.
		switch (genericManagedObject.getPersistenceState())
		{
			case PERSISTENT_NEW: // fall through
			case PERSISTENT_CLEAN: // fall through
			case PERSISTENT_DIRTY: // nothing to do already persistent
				break;
			case TRANSIENT:
				updateState(genericManagedObject, PERSISTENT_NEW);
				genericManagedObject.touch();
				break;

			case PERSISTENT_NEW_DELETED: // fall through
			case PERSISTENT_DELETED:
				throw new InvalidTransitionException("Cannot persist deleted entity");
			case DETACHED_CLEAN:
				updateState(genericManagedObject, PERSISTENT_CLEAN);
				break;
			case DETACHED_DIRTY:
				updateState(genericManagedObject, PERSISTENT_DIRTY);
				break;
			default:
				throw new IllegalStateException("Unsupported state : " + state);
		}
		// Registering happens after the state change, so the object is filed by its current id
		// into newObjects, idMap or partOfOnlyObjects.
		register(entity);
	}


	/**
	 * If the id exists in the store, the object is touched; if it carries an id the store does not
	 * know, the id is queued in toInsert so flush inserts it instead of updating. Objects without
	 * an id are simply attached.
	 */
	@Override
	@Deprecated
	public void merge(final ManagedObject managedObject)
	{
		final GenericManagedObject genericManagedObject = getGenericManagedObject(managedObject);
		if (managedObject.getId() != null)
		{
			if (persistenceService.exists(managedObject.getId()))
			{
				genericManagedObject.touch();
			}
			else
			{
				toInsert.add(managedObject.getId());
			}
		}
		attach(managedObject);
	}

	/**
	 * Removes the object from this manager. For an object with an id it then builds a fresh
	 * PERSISTENT_CLEAN copy from the object's original record and attaches that copy, so idMap
	 * keeps a clean instance for the id while the caller's instance stays detached.
	 */
	@Override
	public void detach(final ManagedObject managedObject)
	{
		GenericManagedObject genericManagedObject = getGenericManagedObject(managedObject);
		// The original record is read before the state changes, because the clean copy built below
		// is created from it.
		final EntityRecord flushedValues = genericManagedObject.getOriginalRecord();
		// New and deleted objects fall back to TRANSIENT; clean and dirty ones become
		// DETACHED_CLEAN or DETACHED_DIRTY, so dirtiness is kept.
		switch (genericManagedObject.getPersistenceState())
		{
			case PERSISTENT_NEW: //  reset to initial original snapshot
			case PERSISTENT_NEW_DELETED: // we can call merge to resurrect the entity
			case PERSISTENT_DELETED: // reverse changes and make Object detached
				updateState(genericManagedObject, TRANSIENT);
				break;
			case PERSISTENT_CLEAN:
				updateState(genericManagedObject, DETACHED_CLEAN);
				break;
			case PERSISTENT_DIRTY:
				updateState(genericManagedObject, DETACHED_DIRTY);
				break;
			case TRANSIENT: // when detached twice; fall through
			case DETACHED_CLEAN:
			case DETACHED_DIRTY:
				// An object that is already transient or detached is only unbound and dropped from
				// newObjects; no copy is attached and idMap is left unchanged.
				genericManagedObject.detach();
				// just in case it is still there
				newObjects.remove(ManagedObjectUtil.getGenericManagedObject(managedObject));
				return;
			default:
				LOG.error("Unknown persistence state {}",genericManagedObject.getPersistenceState().toString());
				throw new IllegalStateException("Unknown persistence state "+genericManagedObject.getPersistenceState().toString());
		}
		genericManagedObject.detach();
		newObjects.remove(ManagedObjectUtil.getGenericManagedObject(managedObject));
		if (genericManagedObject.getId() != null)
		{
			idMap.remove(genericManagedObject.getId());

			// commit also removes entities from cache and calls detach(). to do not
			// prevent application consistency we immediately reattach clean version
			// of the entity
			ManagedObject result = managedObjectFactory.create(flushedValues);
			genericManagedObject = ManagedObjectUtil.getGenericManagedObject(result);
			genericManagedObject.setCurrentPersistenceState(PERSISTENT_CLEAN);
			attach(result);
		}
	}

	/**
	 * Files an attached object into one of three maps. Part-of-only objects go to
	 * partOfOnlyObjects whether or not they have an id, objects without an id go to newObjects,
	 * and all others go to idMap, where a second object with the same id replaces the first.
	 */
	private void register(final ManagedObject entity)
	{
		final GenericManagedObject genericManagedObject = ManagedObjectUtil.getGenericManagedObject(entity);
		final HybrisId id = genericManagedObject.getId();
		// Naturally isPartOfOnly cannot be persistent
		if (ManagedObjectUtil.isPartOfOnly(entity, typeSystem))
		{
			partOfOnlyObjects.put(genericManagedObject, entity);
		}
		else if (id == null)
		{
			newObjects.put(genericManagedObject, entity);
		}
		else
		{
			idMap.put(id, entity);
		}
	}

	/**
	 * Changes state only for objects bound to this manager; an unbound object or one bound
	 * elsewhere throws InvalidTransitionException. This is why attachInternal binds the object
	 * before it calls this method.
	 */
	private void updateState(final GenericManagedObject genericManagedObject, final PersistenceState persistentState)
	{
		if (genericManagedObject.getCurrentPersistenceManager() == null)
		{
			throw new InvalidTransitionException(
					"Object is detached. Please attach it to the current " + PersistenceManager.class.getSimpleName());
		}
		if (genericManagedObject.getCurrentPersistenceManager() != this)
		{
			throw new InvalidTransitionException(
					"Entity is managed by different PersistenceManager. Detach first or make copy to use it in this PersistenceManager");
		}
		genericManagedObject.setCurrentPersistenceState(persistentState);
	}

	/**
	 * Method to be used by the transaction manager to switch the context to another transaction.
	 */
	public void suspend()
	{
		// Removes the binding under proxy so another transaction can bind its own manager; resume
		// binds this instance again under the same key.
		TransactionSynchronizationManager.unbindResource(proxy);
	}

	/**
	 * Method to be used by the transaction manager to resume the context for the given transaction.
	 */
	public void resume()
	{
		TransactionSynchronizationManager.bindResource(proxy, this);
	}

	/**
	 * Runs in a fixed order: queued deletes are written first, then pre-flush interceptors run,
	 * then new and dirty objects are collected, checked for tenant and validated, and finally
	 * persisted together. It throws IllegalStateException once the manager has been invalidated by
	 * afterCompletion.
	 */
	@Override
	public void flush()
	{
		final List<DefaultKernelEvent> events = new ArrayList<>();
		if (!valid)
		{
			throw new IllegalStateException("PersistenceManager is not valid any more. Are you using cached instance?");
		}
		if (!toDelete.isEmpty())
		{
			final List<BatchUpdateInput> toDeleteList = new ArrayList<>();
			for (final HybrisId id : toDelete)
			{
				LOG.debug("Flush: {} deleted", id);
				// Every queued id is checked against the current tenant before the batch is sent;
				// a mismatch throws TenantSecurityException and nothing from this batch is
				// written.
				assertRecordBelongsToCurrentTenant(id, null);
				// For tracked types the tracked attributes are read first, and the delete and its
				// event are queued only if the record still exists, so the event carries the
				// previous transitive values. Untracked ids are queued for deletion without any
				// read.
				if(trackingDefinitionRegistry.isTypeTracked(id.getTypeCode())) {
					EntityRecord previous = persistenceService.read(id, trackingDefinitionRegistry.getTrackedAttributes(id.getTypeCode()), null);
					if(previous!=null) {
						toDeleteList.add(new BatchUpdateInput(CrudEnum.DELETE, new EntityRecord (id, null)));
						events.add(new DefaultKernelEvent(id, KernelEventType.DELETE, null, resolveOriginalTransitiveAttributes(previous)));
					}
				} else {
					toDeleteList.add(new BatchUpdateInput(CrudEnum.DELETE, new EntityRecord(id, null)));
					events.add(new DefaultKernelEvent(id, KernelEventType.DELETE, null, null));
				}
				// The id counts as deleted even when a tracked record was missing and no delete
				// was queued for it.
				deletedIds.add(id);
			}
			// All deletes go out in one batchUpdate call, and toDelete is cleared only after that
			// call returns.
			persistenceService.batchUpdate(toDeleteList);
			toDelete.clear();
		}
		// Interceptors run before the models to flush are collected, so any object they change is
		// picked up in this same flush.
		applyPreFlushInterceptors();
		final List<GenericManagedObject> modelsToFlush = getModelsToFlush();
		if (!modelsToFlush.isEmpty())
		{
			// The persister gets toInsert so ids listed there are inserted rather than updated,
			// and it also gets the current tenant.
			final CascadingPersister persister = new CascadingPersister(modelsToFlush, toInsert, persistenceService, typeSystem,
					tenantContextService.getCurrentTenant(),transitiveAttributeResolver);
			persister.persist();
			// The forced inserts are done; a later flush of these objects updates them.
			for (final GenericManagedObject model : modelsToFlush)
			{
				// By now the objects that were new carry ids, so the ids whose insert was forced
				// are removed from toInsert and a later flush updates those objects instead.
				toInsert.remove(model.getId());
			}
			// afterPersist moves the newly inserted objects into idMap and checks that nothing is
			// left new or dirty.
			afterPersist();
			events.addAll(persister.getEvents());
		}
		// Delete events and persister events are handed over together; whatever the service
		// returns is kept for delivery after commit.
		transactionalEvents.addAll(persistenceService.distributeNonTransactionalEvents(events));
	}

	/**
	 * Runs every interceptor on every new and id-tracked object; part-of-only objects are not
	 * passed in. The values are copied into lists first, so the loop does not iterate the live
	 * maps.
	 */
	private void applyPreFlushInterceptors() {
		applyPreFlushInterceptorsForCollection(new ArrayList(newObjects.values()));
		applyPreFlushInterceptorsForCollection(new ArrayList(idMap.values()));
	}

	private void applyPreFlushInterceptorsForCollection(final Collection<ManagedObject> objects) {
		for (final ManagedObject gmo : objects) {
			for(final PreFlushInterceptor preFlushInterceptor : preFlushInterceptors) {
				preFlushInterceptor.preFlush(gmo);
			}
		}
	}

	/**
	 * Returns a copy of the previous transitive values resolved from the record, or null when no
	 * resolver was supplied.
	 */
	private Map<String, Object> resolveOriginalTransitiveAttributes(final EntityRecord previous) {
			if(transitiveAttributeResolver != null) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.putAll(transitiveAttributeResolver.resolveOriginalTransitiveAttributes(previous));
				return result;
			} else {
				return null;
			}

	}

	/**
	 * Every object in newObjects must have received an id from persist, otherwise checkState
	 * throws IllegalStateException. The objects are then moved to idMap and newObjects is emptied.
	 */
	private void afterPersist()
	{
		for (final ManagedObject managed : newObjects.values())
		{
			final HybrisId id = managed.getId();
			Preconditions.checkState(id != null);
			idMap.put(id, managed);
		}
		newObjects.clear();
		// just in case some of relations caused that additionally some entities
		// become dirty
		for (final ManagedObject managed : idMap.values())
		{
			final PersistenceState state = ManagedObjectUtil.getGenericManagedObject(managed).getPersistenceState();
			Preconditions.checkState(state != PERSISTENT_NEW);
			Preconditions.checkState(state != PERSISTENT_DIRTY);
		}
	}

	/**
	 * Collects candidates from new objects, then id-tracked objects, then part-of-only objects, in
	 * that order.
	 */
	private List<GenericManagedObject> getModelsToFlush()
	{
		final List<GenericManagedObject> modelsToFlush = new ArrayList<>();

		modelsToFlush.addAll(getModelsToFlush(newObjects.values()));
		modelsToFlush.addAll(getModelsToFlush(idMap.values()));
		modelsToFlush.addAll(getModelsToFlush(partOfOnlyObjects.values()));

		return modelsToFlush;
	}

	/**
	 * Picks only PERSISTENT_NEW and PERSISTENT_DIRTY objects, checks the id's tenant and the
	 * object's tenant for each, and validates all picked objects once the scan is done. The lists
	 * are created only when a first candidate is found, and an empty immutable list is returned
	 * when there are none.
	 */
	private List<GenericManagedObject> getModelsToFlush(final Collection<ManagedObject> values)
	{
		List<GenericManagedObject> modelsToFlush = null;
		List<ManagedObject> modelsToValidate = null;
		for (final ManagedObject managed : values)
		{
			final GenericManagedObject model = ManagedObjectUtil.getGenericManagedObject(managed);
			switch (model.getPersistenceState())
			{
				case PERSISTENT_NEW: // falls through
				case PERSISTENT_DIRTY:
					assertRecordBelongsToCurrentTenant(model.getId(), model.getTenant());
					if (modelsToFlush == null)
					{
						modelsToFlush = new ArrayList<>();
						modelsToValidate = new ArrayList<>();
					}
					modelsToFlush.add(model);
					modelsToValidate.add(managed);
					break;
				default:
			}
		}

		// Validation runs before CascadingPersister, so a constraint violation throws
		// ValidationException before any new or dirty object is written.
		if (modelsToValidate != null)
		{
			for (final ManagedObject managed : modelsToValidate)
			{
				validate(managed);
			}
		}

		return modelsToFlush == null ? Collections.<GenericManagedObject> emptyList() : modelsToFlush;
	}

	/**
	 * Bean validation is skipped entirely when no validator was supplied. If any violation is
	 * found, the exception names the object's type code and id and lists every violation.
	 */
	private void validate(final ManagedObject managed)
	{
		if (validator != null)
		{
			final Set<ConstraintViolation<ManagedObject>> constraintViolations = validator.validate(managed);
			if (CollectionUtils.isNotEmpty(constraintViolations))
			{
				throw new ValidationException("Unable to save managed object " + ManagedObjectUtil.getGenericManagedObject(managed).getTypeCode() + ":"
						+ managed.getId() + ". " + Arrays.deepToString(constraintViolations.toArray()), constraintViolations);
			}
		}
	}

	// TRANSACTION SYNCHRONIZATION IMPLEMENTATION

	@Override
	public void beforeCommit(final boolean readOnly)
	{
		// Writes pending changes inside the transaction before Spring commits it.
		flush();
	}

	@Override
	public void beforeCompletion()
	{
		// not used
	}

	/**
	 * True as soon as any object is tracked in idMap or newObjects, whatever its state;
	 * part-of-only objects are not counted.
	 */
	public boolean containsChanges()
	{
		return !idMap.isEmpty() || !newObjects.isEmpty();
	}

	/**
	 * After commit, persistent objects are marked DETACHED_CLEAN and removed from idMap, while
	 * deleted and transient objects become TRANSIENT. DETACHED_DIRTY objects are left untouched,
	 * and the transactional events collected by flush are then handed to the persistence service.
	 */
	@Override
	public void afterCommit()
	{
		// A copy of the values is iterated because the detach call removes entries from idMap
		// while the loop runs.
		final List<ManagedObject> list = new ArrayList<>(newObjects.values());
		list.addAll(idMap.values());
		for (final ManagedObject entity : list)
		{
			final GenericManagedObject genericManagedObject = ManagedObjectUtil.getGenericManagedObject(entity);

			final PersistenceState state = getState(genericManagedObject);
			switch (state)
			{
				case PERSISTENT_NEW: // case when somebody already updated cache
				case PERSISTENT_CLEAN: // falls through
				case PERSISTENT_DIRTY: // falls through
				case DETACHED_CLEAN: // if application already detached it it is should be removed anyway from idMap
					// This calls the private overload, not the public detach, so no clean copy is
					// re-attached and the object stays bound to this manager.
					detach(genericManagedObject);
					break;
				case TRANSIENT: // falls through
				case PERSISTENT_NEW_DELETED: // falls through
				case PERSISTENT_DELETED:
					updateState(genericManagedObject, TRANSIENT);
					break;
				case DETACHED_DIRTY:
					break; // we skip detached to prevent excpetions, they will be still in a cache
				default:
					throw new IllegalStateException("Unsupported state : " + state);
			}
		}
		persistenceService.synchronizeWithTransaction(transactionalEvents);
	}

	/**
	 * Sets DETACHED_CLEAN and removes the id from idMap without unbinding the object; updateState
	 * requires that the object is bound to this manager.
	 */
	private void detach(final GenericManagedObject genericManagedObject)
	{
		updateState(genericManagedObject, DETACHED_CLEAN);
		idMap.remove(genericManagedObject.getId());

	}

	/**
	 * Runs after both commit and rollback. It removes the resource binding if one is still
	 * present, invalidates this manager so that later flush, create and remove calls fail, runs
	 * the rollback reset when the status says the transaction rolled back, and finally calls
	 * synchronizeWithTransaction with null.
	 */
	@Override
	public void afterCompletion(final int status)
	{
		if (TransactionSynchronizationManager.hasResource(proxy))
		{
			TransactionSynchronizationManager.unbindResource(proxy);
		}

		valid = false;

		if (status == STATUS_ROLLED_BACK)
		{
			afterRollback();
		}
		persistenceService.synchronizeWithTransaction(null);
	}

	/**
	 * Takes a snapshot of the tracked objects before clear empties every tracking set, then resets
	 * each object's state from that snapshot. New and transient objects return to TRANSIENT, clean
	 * ones become DETACHED_CLEAN, and dirty or deleted ones become DETACHED_DIRTY.
	 */
	private void afterRollback()
	{
		// make sure transient values are cleared
		final List<ManagedObject> list = new ArrayList<>(newObjects.values());
		list.addAll(idMap.values());
		clear();
		unbind();
		for (final ManagedObject entity : list)
		{
			final GenericManagedObject genericManagedObjectm = ManagedObjectUtil.getGenericManagedObject(entity);
			final PersistenceState state = getState(genericManagedObjectm);
			switch (state)
			{
				case PERSISTENT_NEW: // if something happen to entity after flush.
				case TRANSIENT: // falls through
				case PERSISTENT_NEW_DELETED:
					updateState(genericManagedObjectm, TRANSIENT);
					break;
				case PERSISTENT_CLEAN:
					updateState(genericManagedObjectm, DETACHED_CLEAN);
					break;
				case PERSISTENT_DIRTY: // falls through
				case PERSISTENT_DELETED:
					updateState(genericManagedObjectm, DETACHED_DIRTY);
					break;
				case DETACHED_CLEAN: // if somebody did strange operation like set Id to transient model and tried to flush
				case DETACHED_DIRTY:
					// does not make sense to be here, but keep it just in case
					break;
				default:
					throw new IllegalStateException("Unsupported state : " + state);
			}
			// The object is unbound only after its state is set, because updateState throws for an
			// object that is no longer bound to this manager.
			genericManagedObjectm.detach();
		}
	}

	/**
	 * Empties every tracking map and set except transactionalEvents.
	 */
	private void clear()
	{
		idMap.clear();
		newObjects.clear();
		deletedIds.clear();
		toDelete.clear();
		toInsert.clear();
		partOfOnlyObjects.clear();
	}

	/**
	 * Throws IllegalStateException unless Spring synchronization and an actual transaction are
	 * both active, and again if this manager has already been invalidated.
	 */
	@Override
	public void assureSynchronizedWithTransaction()
	{
		synchronizeWithTransaction();
		assertTransactionRunning();
	}

	/**
	 * Checks the tenant before anything else. An id that is not tracked and whose type has no
	 * part-of relations is queued for deletion directly without loading; otherwise the object is
	 * fetched, if needed, and removed through the cascading path.
	 */
	@Override
	public void remove(final HybrisId id)
	{
		Preconditions.checkArgument(id != null);
		assertTransactionRunning();
		assertRecordBelongsToCurrentTenant(id, null);
		ManagedObject entity = idMap.get(id);
		if (entity == null && typeSystem.getManagedObjectType(id.getTypeCode()).getPartOfRelations().isEmpty())
		{
			// no parent relation we can just delete record directly
			toDelete.add(id);
		}
		else
		{
			if (entity == null)
			{
				// get throws ManagedObjectNotFoundException if the id is missing or has already
				// been deleted in this transaction.
				entity = get(id); // parent is out of the PersistenceManager
			}
			// resolve proper delete path
			remove(entity);
		}
	}

	/**
	 * Part-of-only objects cannot be removed on their own. For any other object, the cascading
	 * helper returns every object to delete and each one goes through removeInternal.
	 */
	@Override
	public void remove(final ManagedObject managedObject)
	{
		assertTransactionRunning();
		if (ManagedObjectUtil.isPartOfOnly(managedObject, typeSystem))
		{
			throw new ManagedObjectNotFoundException("Cannot remove PartOfOnly object");
		}
		final List<ManagedObject> objectsForDeletion = cascadingDeleteHelper.getObjectsForDeletion(managedObject);
		for (final ManagedObject entity : objectsForDeletion)
		{
			removeInternal(entity);
		}
	}

	/**
	 * Example: a PERSISTENT_CLEAN object with id X becomes PERSISTENT_DELETED, X is added to
	 * toDelete and removed from idMap. A PERSISTENT_NEW object with no id becomes
	 * PERSISTENT_NEW_DELETED and is only dropped from newObjects, so nothing is written for it.
	 * Detached objects throw InvalidTransitionException.
	 */
	private void removeInternal(final ManagedObject entity)
	{
		final GenericManagedObject genericManagedObject = getGenericManagedObject(entity);
		final PersistenceState persistentState = getState(entity);

		switch (persistentState)
		{
			case PERSISTENT_NEW:
				updateState(genericManagedObject, PERSISTENT_NEW_DELETED);
				break;
			case PERSISTENT_CLEAN: // falls through
			case PERSISTENT_DIRTY:
				updateState(genericManagedObject, PERSISTENT_DELETED);
				break;
			case TRANSIENT:
			case PERSISTENT_DELETED:
			case PERSISTENT_NEW_DELETED:
				break;
			case DETACHED_CLEAN: // falls through
			case DETACHED_DIRTY:
				throw new InvalidTransitionException("Cannot delete detached entity");
			default:
				throw new IllegalStateException("Unsupported state : " + getState(entity));
		}
		if (entity.getId() != null)
		{
			final HybrisId id = entity.getId();
			toDelete.add(id);
			idMap.remove(id);
		}
		else
		{
			newObjects.remove(ManagedObjectUtil.getGenericManagedObject(entity));
		}
	}

	private <T extends ManagedObject> T loadFromDatabase(final HybrisId id)
	{
		return loadFromDatabase(id, null, true);
	}

	/**
	 * Reads the lazy-load attributes for the type. Extra attributes are merged into a copy so the
	 * strategy's own set is not changed, but they are ignored when the strategy returns null.
	 * Relation values are merged into the record, and null is returned when the merged record is
	 * null.
	 */
	private <T extends ManagedObject> T loadFromDatabase(final HybrisId id, final Set<String> attributes, final boolean useCache)
	{
		Preconditions.checkArgument(id != null, "unable to load NULL id");
		Set<String> lazyLoadAttributes = lazyLoadStrategy.getAttributes(id.getTypeCode());
		if (null != attributes && null != lazyLoadAttributes) {
			lazyLoadAttributes = new HashSet(lazyLoadAttributes);
			lazyLoadAttributes.addAll(attributes);
		}

		final EntityRecord values = supplyEntityRecordWithRelationValues(persistenceService
				.read(id, lazyLoadAttributes, lazyLoadStrategy.getLanguages(), useCache), id, lazyLoadAttributes);
		if (values == null)
		{
			return null;
		}

		return convertRecordToManagedObject(values);
	}


	/**
	 * The object is created as PERSISTENT_CLEAN and every load interceptor sees it; a null
	 * interceptor list is skipped. The object is not attached here, so callers attach it
	 * themselves.
	 */
	private <T extends ManagedObject> T convertRecordToManagedObject(final EntityRecord values)
	{
		final T result = managedObjectFactory.create(values);
		final GenericManagedObject genericModel = ManagedObjectUtil.getGenericManagedObject(result);
		genericModel.setCurrentPersistenceState(PersistenceState.PERSISTENT_CLEAN);
		if(loadInterceptors != null) {
			for(final LoadInterceptor loadInterceptor : loadInterceptors) {
				loadInterceptor.onLoad(result);
			}
		}
		return result;
	}

	private EntityRecord supplyEntityRecordWithRelationValues(final EntityRecord values, final HybrisId reference,
			final Set<String> lazyLoadAttributes)
	{
		return persistenceService.mergeEntityRecord(values, relationService.getRelationAttributes(reference, lazyLoadAttributes));
	}

	/**
	 * A null id or an id that is not found both end in ManagedObjectNotFoundException, never in a
	 * null result.
	 */
	@Override
	public <T extends ManagedObject> T get(final HybrisId id)
	{
		final T result = null == id ? null : getOrNull(id);
		if (result == null)
		{
			throw new ManagedObjectNotFoundException(
					"get(HybrisId=" + id + ") failed: This Managed Object has not been found in the database.");
		}
		return result;
	}

	/**
	 * Ids deleted in this transaction throw instead of returning null. A tracked instance is
	 * preferred over reading the store, and an instance loaded from the store is attached before
	 * its tenant is checked by filterTenant.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ManagedObject> T getOrNull(final HybrisId id)
	{
		Preconditions.checkArgument(id != null, "unable to get null id");
		if (deletedIds.contains(id) || toDelete.contains(id))
		{
			throw new ManagedObjectNotFoundException("get(HybrisId=" + id
					+ ") failed: This Managed Object has been already deleted in the current transaction.");
		}

		T entity = (T) idMap.get(id);

		if (entity == null)
		{
			entity = loadFromDatabase(id);
			if (entity != null)
			{
				attach(entity);
			}
		}
		else
		{
			final PersistenceState state = ManagedObjectUtil.getGenericManagedObject(entity).getPersistenceState();
			switch (state)
			{
				case PERSISTENT_NEW_DELETED:
					// falls through
				case PERSISTENT_DELETED:
					throw new ManagedObjectNotFoundException(
							"get(HybrisId=" + id + ") failed: This Managed Object has invalid persistence state: " + state);
				default:
					// everything is fine
			}
		}
		filterTenant(entity);
		return entity;
	}

	/**
	 * Looks an object up by its natural primary key. The number of values must match the key, and
	 * each value must be non-null and of its attribute's type. The id is built from the current
	 * tenant, the class's simple name and the joined values. Example: a key of two attributes
	 * given one value fails validateNaturalPrimaryKey with IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ManagedObject> T get(final Class<T> managedClass, final Object... values)
	{
		Preconditions.checkArgument(managedClass != null,
				"The \"" + "managedClass" + "\" input parameter is null. It is not allowed.");
		Preconditions.checkArgument(values != null, "The \"" + "values" + "\" input parameter is null. It is not allowed.");

		final Collection<Attribute> naturalPrimaryKey = typeSystem.getManagedObjectType(managedClass).getNaturalPrimaryKey();
		validateNaturalPrimaryKey(managedClass, naturalPrimaryKey, values);

		final Attribute[] primaryKeys = naturalPrimaryKey.toArray(new Attribute[naturalPrimaryKey.size()]);
		// values[i] is checked against the i-th attribute in the iteration order of the natural
		// key collection, so callers must pass the values in that same order.
		for (int i = 0; i < values.length; i++)
		{
			validateTypes(values[i], primaryKeys[i], i, "values");
		}

		return (T) get(new HybrisId(tenantContextService.getCurrentTenant(), managedClass.getSimpleName(), PrimaryKeyUtils.join(values)));
	}

	/**
	 * Scans all indexes of the type; if several share the name, the last match wins. A name that
	 * matches no index throws IllegalArgumentException.
	 */
	private List<IndexAttribute> getIndexAttributes(final Class<? extends ManagedObject> managedClass, final String indexName)
	{
		final List<Index> indexes = typeSystem.getManagedObjectType(managedClass).getPersistenceInfo().getIndexes();
		List<IndexAttribute> result = null;
		for (final Index index : indexes)
		{
			if (indexName.equals(index.getName()))
			{
				result = index.getAttributes();
			}
		}
		Preconditions.checkArgument(result != null,
				"Managed object: " + managedClass.getName() + " doesn't have index: " + indexName);
		return result;
	}

	/**
	 * Builds a query whose where clause uses the first index attribute and whose and clauses use
	 * each of the following ones. Example: three pairs give where(a1 = v1).and(a2 = v2).and(a3 =
	 * v3). Pairing stops at the shorter list, an empty result throws
	 * ManagedObjectNotFoundException, and otherwise the first result is returned.
	 */
	@SuppressWarnings("unchecked")
	private <R extends T, T extends ManagedObject> R getByUniqueIndexInternal(final Class<T> managedClass,
			final List<IndexAttribute> indexAttributes, final List<Object> attributes)
	{
		final CriteriaQuery<T> query = createCriteriaQuery(managedClass);

		// Copies are needed because remove(0) is called below, and the lists passed in by the
		// getByIndex overloads, such as singletonList and Arrays.asList, do not support remove.
		final List<IndexAttribute> internalIndexAttributes = new ArrayList<>(indexAttributes);
		final List<Object> internalAttributes = new ArrayList<>(attributes);

		validateTypes(internalAttributes.get(0), internalIndexAttributes.get(0).getAttribute(), 0, "attributes");
		query.where((CriteriaExpression) RawRestrictions.eq(internalIndexAttributes.get(0).getAttributeName(), internalAttributes.get(0)));
		internalIndexAttributes.remove(0);
		internalAttributes.remove(0);

		Iterator<IndexAttribute> itIndexAttribute = internalIndexAttributes.iterator();
		Iterator<Object> itInternAttribute = internalAttributes.iterator();
		// The counter starts at 1 because position 0 was already validated above, so error
		// messages name the right index position.
		int counter = 1;
		while (itIndexAttribute.hasNext() && itInternAttribute.hasNext())
		{
			final IndexAttribute indexAttribute = itIndexAttribute.next();
			final Object attribute = itInternAttribute.next();
			validateTypes(attribute, indexAttribute.getAttribute(), counter, "attributes");

			query.and((CriteriaExpression) RawRestrictions.eq(indexAttribute.getAttributeName(), attribute));
			counter++;
		}

		final List<R> result = (List<R>) query.resultList();
		if (result.isEmpty())
		{
			throw new ManagedObjectNotFoundException("Object of type " + managedClass + " not found for index "
					+ Arrays.deepToString(attributes == null ? new Object[0] : attributes.toArray()));
		}

		return result.get(0);
	}

	/**
	 * The fixed-arity overloads do not compare the number of values with the index size; only the
	 * UniqueIndexMultiple overload checks that.
	 */
	@Override
	public <R extends T, T extends ManagedObject, A1> R getByIndex(final UniqueIndexSingle<T, A1> index, final A1 attribute)
	{
		return (R) getByUniqueIndexInternal(index.type(), getIndexAttributes(index.type(), index.name()),
				Collections.<Object> singletonList(attribute));
	}

	@Override
	public <R extends T, T extends ManagedObject, A1, A2> R getByIndex(final UniqueIndexDiadic<T, A1, A2> index, final A1 attribute1,
			final A2 attribute2)
	{
		return (R) getByUniqueIndexInternal(index.type(), getIndexAttributes(index.type(), index.name()),
				Arrays.<Object> asList(attribute1, attribute2));
	}

	@Override
	public <R extends T, T extends ManagedObject, A1, A2, A3> R getByIndex(final UniqueIndexTriadic<T, A1, A2, A3> index,
			final A1 attribute1, final A2 attribute2, final A3 attribute3)
	{
		return (R) getByUniqueIndexInternal(index.type(), getIndexAttributes(index.type(), index.name()),
				Arrays.<Object> asList(attribute1, attribute2, attribute3));
	}

	@Override
	public <R extends T, T extends ManagedObject> R getByIndex(final UniqueIndexMultiple<T> index, final Object... params)
	{
		// validateIndexAttributes requires that the index has attributes and that the number of
		// params equals the number of index attributes before the query is built.
		final List<IndexAttribute> indexAttributes = getIndexAttributes(index.type(), index.name());
		validateIndexAttributes(indexAttributes, params);
		return (R) getByUniqueIndexInternal(index.type(), getIndexAttributes(index.type(), index.name()), Arrays.asList(params));
	}

	/**
	 * Throws InvalidTransitionException for detached objects. An object without an id is returned
	 * unchanged, since it has nothing in the store to reload.
	 */
	@Override
	public <T extends ManagedObject> T refresh(T entity) {
		final GenericManagedObject genericManagedObject = getGenericManagedObject(entity);
		if(getState(entity) != DETACHED_DIRTY && getState(entity) != DETACHED_CLEAN) {
			if (null != entity.getId()) {
				// The record is reloaded with the attributes currently present, bypassing the
				// cache (useCache false). The given instance is then refreshed from the fresh
				// original record instead of being replaced: edited collections and maps are
				// dropped, and a dirty object is clean again.
				final Set<String> loadedAttributes = genericManagedObject.getCurrentRecord().getAttributeNames();
				final ManagedObject refreshed = loadFromDatabase(entity.getId(), loadedAttributes, false);
				if (refreshed == null) {
					throw new ManagedObjectNotFoundException(
							"refresh(HybrisId=" + entity.getId() + ") failed: This Managed Object has not been found in the database.");
				}
				genericManagedObject.refresh(ManagedObjectUtil.getGenericManagedObject(refreshed).getOriginalRecord());
				// Only a dirty object goes back to PERSISTENT_CLEAN; every other state is left as
				// it was.
				if (getState(entity) == PERSISTENT_DIRTY) {
					updateState(genericManagedObject, PERSISTENT_CLEAN);
				}
			}
			return entity;
		}
		throw new InvalidTransitionException(
				"Object is not in the current context. Try to attach it first.");
	}


	/**
	 * The converter maps each record to the tracked instance if there is one, and the filter drops
	 * records whose ids were deleted in this transaction, whether already flushed or only queued.
	 */
	@Override
	public <T extends ManagedObject> QueryBuilder<T> createQuery(final Class<T> clazz)
	{
		return new QueryBuilderImpl(tenantContextService.getCurrentTenant(), clazz, persistenceService,
				input -> convertRecordCached((EntityRecord) input),
				entityRecord -> !deletedIds.contains(((EntityRecord) entityRecord).getHybrisId())
						&& !toDelete.contains(((EntityRecord) entityRecord).getHybrisId()));
	}

	@Override
	public <T extends ManagedObject> UpdateQuery<T> createUpdateQuery(final Class<T> clazz)
	{
		return new UpdateQueryImpl(clazz, persistenceService);
	}

	/**
	 * A tracked instance is returned in place of the record, so changes not yet flushed are kept;
	 * otherwise a PERSISTENT_CLEAN object is built, passed through the load interceptors and
	 * attached.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ManagedObject> T convertRecordCached(final EntityRecord input)
	{
		T item = (T) idMap.get(input.getHybrisId());
		if (item == null)
		{
			// read new object
			item = convertRecordToManagedObject(input);
			attach(item);
		}
		return item;
	}

	/**
	 * Has a side effect: an object bound to another manager is first detached there. A missing
	 * generic object throws IllegalArgumentException.
	 */
	private GenericManagedObject getGenericManagedObject(final ManagedObject entity)
	{
		final GenericManagedObject genericModel = ManagedObjectUtil.getGenericManagedObject(entity);
		Preconditions.checkArgument(genericModel != null, "Internal error generic model must not be null");
		if (genericModel.getCurrentPersistenceManager() != null && genericModel.getCurrentPersistenceManager() != this)
		{
			genericModel.getCurrentPersistenceManager().detach(entity);
		}
		return genericModel;
	}

	@Override
	public <T extends ManagedObject> List<T> search(final CriteriaQuery<T> query)
	{
		return search(query, null).getContent();
	}

	/**
	 * search(query) calls this with a null page request. The records are read with the lazy-load
	 * attributes and languages for the criteria's type, and search must not return null.
	 */
	@Override
	public <T extends ManagedObject> Page<T> search(final CriteriaQuery<T> query, final Pageable pageRequest)
	{
		if (flushBeforeQuery)
		{
			flush();
		}
		final Criteria criteria = query.getCriteria();
		final Set<String> lazyLoadAttributes = lazyLoadStrategy.getAttributes(criteria.getTypeCode());
		final List<EntityRecord> search = persistenceService.search(criteria, lazyLoadAttributes, lazyLoadStrategy.getLanguages(),
				pageRequest);
		Preconditions.checkState(search != null);

		return new QueryPageImpl<>(convertToManagedObjectsWithLazyLoading(search, lazyLoadAttributes), pageRequest,
				persistenceService, criteria);
	}

	/**
	 * Records deleted in this transaction are skipped, so a page can hold fewer items than were
	 * read from the store. Objects built here get relation values but are not passed through the
	 * load interceptors, and the returned list cannot be modified.
	 */
	private <T extends ManagedObject> List<T> convertToManagedObjectsWithLazyLoading(final List<EntityRecord> input,
			final Set<String> lazyLoadAttributes)
	{
		final List<T> output = new ArrayList<>();
		for (final EntityRecord entityRecord : input)
		{
			// Objects deleted in this transaction are left out, as createQuery, iterate and get do.
			if (deletedIds.contains(entityRecord.getHybrisId()) || toDelete.contains(entityRecord.getHybrisId()))
			{
				continue;
			}
			T entity = (T) idMap.get(entityRecord.getHybrisId());
			if (entity == null)
			{
				entity = managedObjectFactory.create(supplyEntityRecordWithRelationValues(entityRecord, entityRecord.getHybrisId(),
						lazyLoadAttributes));
				ManagedObjectUtil.getGenericManagedObject(entity).setCurrentPersistenceState(PERSISTENT_CLEAN);
				attach(entity);
			}
			output.add(entity);
		}

		return Collections.unmodifiableList(output);
	}

	/**
	 * Detached states are returned directly. For other states it throws DetachedObjectException if
	 * the object is bound to some other manager.
	 */
	@Override
	public PersistenceState getState(final ManagedObject managedObject)
	{
		final GenericManagedObject genericManagedObject = getGenericManagedObject(managedObject);
		final PersistenceState state = genericManagedObject.getPersistenceState();
		if (state == PersistenceState.DETACHED_CLEAN || state == PersistenceState.DETACHED_DIRTY)
		{
			return state;
		}
		else if (genericManagedObject.getCurrentPersistenceManager() != this && genericManagedObject.getCurrentPersistenceManager() != null)
		{
			throw new DetachedObjectException("Object is not attached to the current PersistenceManager");
		}
		return state;

	}

	/**
	 * The valid flag stands for a running transaction; it is never checked against Spring here.
	 */
	private boolean isTransactionRunning()
	{
		return valid;
	}

	private void assertTransactionRunning()
	{
		if (!isTransactionRunning())
		{
			throw new IllegalStateException(
					"Cannot change managed object outside transaction. Please mark your method as @Transactional or use getExtendedPersistenceManager() and beginTransaction() methods before.");
		}
	}

	@Override
	public <T extends ManagedObject> T create(final Class<T> modelClass)
	{
		return create(modelClass, null);
	}

	/**
	 * Example: values holding name = "x" for a type that has a generated attribute number and a
	 * default for name. The name stays "x", number is taken from the sequence, and other
	 * attributes with defaults get those defaults. With a null or empty map, every generated
	 * attribute and every default is set. The object is then attached.
	 */
	@Override
	public <T extends ManagedObject> T create(final Class<T> modelClass, final Map<String, Object> values)
	{
		assertTransactionRunning();
		final T created = managedObjectFactory.create(tenantContextService.getCurrentTenant(), modelClass);

		final GenericManagedObject genericManagedObject = ManagedObjectUtil.getGenericManagedObject(created);

		if (MapUtils.isNotEmpty(values))
		{
			final EntityRecord mergeRecord = new EntityRecord(genericManagedObject.getTenant(), genericManagedObject.getTypeCode(),
					values);
			genericManagedObject.merge(mergeRecord);
		}

		// Generated values are applied after the supplied values, then defaults, both only to
		// attributes the map does not hold, so the supplied values win.
		final Set<String> supplied = values == null ? Collections.<String> emptySet() : values.keySet();
		setGeneratedAttributes(genericManagedObject, supplied);
		setDefaultAttributes(genericManagedObject, supplied);
		attach(created);
		return created;
	}

	/**
	 * Deleted templates throw. A template already tracked here is returned as is. Otherwise a
	 * matching object is fetched or created: a clean result becomes dirty and receives only the
	 * values that differ, while a transient result becomes new and takes the template's whole
	 * record.
	 */
	@Override
	public <T extends ManagedObject> T createOrUpdate(final T template)
	{
		Preconditions.checkArgument(null != template, "CreateOrUpdate requires non null object as template!");
		if(isDeleted(template)) {
			throw new ManagedObjectNotFoundException("Object already deleted" + template.getId());
		}

		final GenericManagedObject templateGMO = getGenericManagedObject(template);
		switch (getState(template))
		{
			case PERSISTENT_NEW: //falls through
			case PERSISTENT_CLEAN: //falls through
			case PERSISTENT_DIRTY:
				return template;
			case TRANSIENT: //falls through
			case DETACHED_CLEAN: //falls through
			case DETACHED_DIRTY:
				final T result = getOrCreate(templateGMO);
				final GenericManagedObject resultGMO = getGenericManagedObject(result);
				switch (getState(result))
				{
					case PERSISTENT_CLEAN:
						updateState(resultGMO, PERSISTENT_DIRTY);
						final EntityRecord valuesToMergeER = EntityRecordUtil.getChangeRecord(templateGMO.getRecord(), resultGMO.getRecord());
						// An empty change record means the values already match, so update is
						// skipped, but the state has already been set to PERSISTENT_DIRTY above.
						if (!valuesToMergeER.getValuesMap().isEmpty())
						{
							resultGMO.update(valuesToMergeER);
						}
						break;
					case TRANSIENT:
						updateState(resultGMO, PERSISTENT_NEW);
						resultGMO.merge(templateGMO.getRecord());
						break;
					default:
						break;
				}
				return result;
			default:
				throw new IllegalArgumentException("State " + templateGMO.getPersistenceState() + " not handled!");
		}
	}

	/**
	 * Returns the tracked object matching the template, or creates and attaches a new one from the template's values.
	 *
	 * @param template
	 *           object whose id, type and values are used
	 * @return either the fetched object or the newly attached one
	 */
	private <T extends ManagedObject> T getOrCreate(final GenericManagedObject template)
	{
		// Lookup order: the tracked instance by id, then a read from the store unless the template
		// is TRANSIENT, then a new object built from the template's tenant, type, id and values.
		T result = null;
		if (template.getId() != null && idMap.containsKey(template.getId()))
		{
			result = (T) idMap.get(template.getId());
		}
		else if (template.getId() != null && template.getPersistenceState() != TRANSIENT)
		{	//next preferable get from DB, unless the template is transient
			result = getOrNull(template.getId());
		}
		if (result == null)
		{   // at last try to create it with PersistenceState = TRANSIENT
			EntityRecord entityRecord = new EntityRecord(
					template.getTenant(),
					template.getTypeCode(),
					template.getId(),
					template.getRecord().getValuesMap());
			result = managedObjectFactory.create(entityRecord);
			// A new object that already has an id is queued in toInsert so flush inserts it rather
			// than updating a row that does not exist.
			if (result.getId() != null)
			{
				toInsert.add(template.getId());
			}
			// attachInternal binds the new object and registers it in newObjects or idMap
			// according to its id.
			attachInternal(result);
		}
		return result;
	}


	/**
	 * Example: a persistence name product and a generated attribute code give the sequence name
	 * typeSystem|product|code. The next number from that sequence is converted to the attribute's
	 * type and set. Attributes whose names are in the supplied set are skipped.
	 */
	private void setGeneratedAttributes(final GenericManagedObject gmo, final Set<String> supplied)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(gmo.getTypeCode());
		for (final Attribute attribute : type.getAttributes())
		{
			if (attribute.getModifierInfo().isGenerated() && !supplied.contains(attribute.getName()))
			{
				final StringBuilder sequenceName = new StringBuilder();
				sequenceName.append(TYPE_SYSTEM_SEQ_PREFIX).append("|").append(type.getPersistenceInfo().getName()).append("|")
						.append(attribute.getName());
				final Object value = converter.convertRawValueToTarget(attribute, sequenceService.getNextNumber(sequenceName.toString()));
				gmo.setAttribute(attribute.getName(), value);
			}
		}

	}

	/**
	 * Runs after setGeneratedAttributes, so a generated attribute that also has a default value
	 * ends up with the converted default. Attributes whose names are in the supplied set are
	 * skipped.
	 */
	private void setDefaultAttributes(final GenericManagedObject gmo, final Set<String> supplied)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(gmo.getTypeCode());
		for (final Attribute attribute : type.getAttributes())
		{
			if (attribute.getDefaultValue() != null && !supplied.contains(attribute.getName()))
			{
				final Object defaultValue = converter.convertRawValueToTarget(attribute, attribute.getDefaultValue());
				gmo.setAttribute(attribute.getName(), defaultValue);
			}
		}

	}

	@Override
	public <T extends ManagedObject> CriteriaQuery<T> createCriteriaQuery(final Class<T> clazz)
	{
		return createCriteriaQuery(clazz, true);
	}

	/**
	 * The query is bound to this manager and the current tenant; the one-argument form passes
	 * withSubtypes as true.
	 */
	@Override
	public <T extends ManagedObject> CriteriaQuery<T> createCriteriaQuery(final Class<T> clazz, final boolean withSubtypes)
	{
		final String typeCode = typeSystem.getManagedObjectType(clazz).getTypeCode();
		return new TypedCriteriaQuery<>(this, typeSystem, localeService, converter, typeCode,
				tenantContextService.getCurrentTenant(), withSubtypes);
	}

	/**
	 * Only checks the transaction state: it throws unless Spring synchronization and an actual
	 * transaction are both active, and it registers nothing.
	 */
	public void synchronizeWithTransaction()
	{
		if (!TransactionSynchronizationManager.isSynchronizationActive()
				|| !TransactionSynchronizationManager.isActualTransactionActive())
		{
			throw new IllegalStateException("Inconsistent transaction synchronisation state for " + this);
		}
	}

	/**
	 * True only if this exact instance, compared by identity, is among the synchronizations
	 * registered on the current thread.
	 */
	public boolean isSynchronizedWithTransaction()
	{
		boolean reallySynchronized = false;
		if (TransactionSynchronizationManager.isSynchronizationActive())
		{
			final List<TransactionSynchronization> synchronizations = TransactionSynchronizationManager.getSynchronizations();
			for (final TransactionSynchronization transactionSynchronization : synchronizations)
			{
				if (transactionSynchronization == this)
				{
					reallySynchronized = true;
					break;
				}
			}
		}
		return reallySynchronized;
	}

	private void unbind()
	{
		if (TransactionSynchronizationManager.hasResource(proxy))
		{
			TransactionSynchronizationManager.unbindResource(proxy);
		}
	}

	/**
	 * Detaches every tracked object with the same state mapping as detach, but without
	 * re-attaching clean copies. Each object's id and each deleted id is invalidated in the
	 * persistence service. Part-of-only objects are dropped from their map without being detached,
	 * and toDelete and toInsert are left as they are.
	 */
	@Override
	public void detachAll()
	{
		final List<ManagedObject> list = new ArrayList<>(newObjects.values());
		list.addAll(idMap.values());

		for (final ManagedObject managedObject : list)
		{
			final GenericManagedObject genericManagedObject = ManagedObjectUtil.getGenericManagedObject(managedObject);
			final PersistenceState state = genericManagedObject.getPersistenceState();
			switch (state)
			{
				case PERSISTENT_NEW: //  reset to initial original snapshot
				case PERSISTENT_NEW_DELETED: // we can call merge to resurrect the entity
				case PERSISTENT_DELETED: // reverse changes and make Object detached
					updateState(genericManagedObject, TRANSIENT);
					break;
				case PERSISTENT_CLEAN:
					updateState(genericManagedObject, DETACHED_CLEAN);
					break;
				case PERSISTENT_DIRTY:
					updateState(genericManagedObject, DETACHED_DIRTY);
					break;
				case TRANSIENT: // when detached twice; fall through
				case DETACHED_CLEAN:
				case DETACHED_DIRTY:
					break;
				default:
					throw new IllegalStateException("Unsupported state : " + state);
			}
			// The object is unbound after updateState, because updateState requires the binding to
			// this manager.
			genericManagedObject.detach();
			persistenceService.invalidate(genericManagedObject.getId());
		}
		newObjects.clear();
		idMap.clear();
		for (final HybrisId id : deletedIds)
		{
			persistenceService.invalidate(id);
		}
		deletedIds.clear();

		partOfOnlyObjects.clear();
	}

	@Override
	public PersistenceManager getPersistenceManager()
	{
		return this;
	}

	/**
	 * Requires a non-empty list of index attributes, non-null values, and exactly one value per
	 * index attribute.
	 */
	private void validateIndexAttributes(final Collection<IndexAttribute> indexAttributes, final Object... values)
	{
		Preconditions.checkArgument(indexAttributes != null,
				"The \"" + "indexAttributes" + "\" input parameter cannot be null!");
		Preconditions.checkArgument(!indexAttributes.isEmpty(),
				"The \"" + "indexAttributes" + "\" input parameter cannot be empty!");
		Preconditions.checkArgument(values != null, "The \"" + "values" + "\" input parameter cannot be null!");
		Preconditions.checkArgument(indexAttributes.size() == values.length,
				"The \"" + "indexAttributes" + "\" and \"" + "values" + "\" list cannot have different size!");
	}

	/**
	 * Example: an atomic attribute of class int is compared as Integer, so a Long value fails with
	 * IllegalArgumentException naming parameterName[counter]. Null values fail before the type
	 * check.
	 */
	private void validateTypes(final Object value, final Attribute attribute, final int counter, final String parameterName)
	{
		Preconditions.checkArgument(value != null, "Input " + parameterName + "[" + counter + "] is null. Null values are not allowed.");

		final Class<?> attributeClazz = attribute.isAtomicType() ? ClassUtils.primitiveToWrapper(attribute.getClazz()) : attribute.getClazz();

		Preconditions.checkArgument(attributeClazz.isAssignableFrom(value.getClass()), "Input " + parameterName + "[" + counter + "] has wrong type: "
				+ value.getClass().getName() + " , but should be: " + attributeClazz.getName());
	}

	private void validateNaturalPrimaryKey(final Class<? extends ManagedObject> managedClass, final Collection<Attribute> pks,
			final Object... values)
	{
		// A type without a natural key cannot be looked up this way and throws SystemException,
		// not IllegalArgumentException.
		if (pks.isEmpty())
		{
			throw new SystemException(
					"Type: " + managedClass.getSimpleName() + " has no definition of the composite primary key.");
		}
		Preconditions.checkArgument(pks.size() == values.length,
				"The (" + managedClass.getSimpleName() + ")composite primary key consists of: " + pks.size()
						+ " attributes. The Input list contains: " + values.length + " values.");

	}
    /**
     * Validate if given object id belongs to current tenant
     *
     * @param entity
     *           object for which tenant should be validated (may be null)
     */
	private void filterTenant(final ManagedObject entity)
	{
		if (entity != null)
		{
			// The entity must carry an id here, since its tenant is read from that id.
			final String tenant = entity.getId().getTenant();
			if (!tenantContextService.getCurrentTenant().equals(tenant))
			{
				throw new ManagedObjectNotFoundException(
						"Object not found for current tenant: " + tenantContextService.getCurrentTenant());
			}
		}
	}

	/**
	 * assert if id or the tenant parameter matches with the current session tenant
	 *
	 * @param id
	 *           of object which we are operating
	 * @param tenant
	 *           (for batch insert or update)
	 */
	private void assertRecordBelongsToCurrentTenant(final HybrisId id, final String tenant)
	{
		// With both arguments null nothing is checked. Example: current tenant t1 and an id whose
		// tenant is t2 throws TenantSecurityException naming t2; a tenant argument that differs
		// from t1 throws as well.
		if (id != null || tenant != null)
		{
			final String currentTenant = tenantContextService.getCurrentTenant();
			if ((tenant != null && !currentTenant.equals(tenant)) || (id != null && !currentTenant.equals(id.getTenant())))
			{
				throw new TenantSecurityException(tenantContextService.getCurrentTenant(),
						id == null ? tenant : id.getTenant());
			}
		}
	}

	@Override
	public void setFlushBeforeQuery(final boolean flushBeforeQuery)
	{
		this.flushBeforeQuery = flushBeforeQuery;
	}

	/**
	 * For each record it prefers the tracked instance, otherwise builds one through
	 * convertRecordToManagedObject, so load interceptors run but relation values are not merged.
	 * Objects deleted in this transaction are skipped, and each remaining object is attached
	 * before the callback receives it.
	 */
	@Override
	public <T extends ManagedObject> void iterate(final CriteriaQuery<T> query, final Set<String> attributes,
			final Set<String> languages, final ManagedObjectCallback<T> callback) {
		persistenceService.iterate(query.getCriteria(), attributes, languages, new EntityRecordCallback() {
			@Override
			public void processRecord(final EntityRecord record) {
				final HybrisId id = record.getHybrisId();
				T managedObject;
				if(idMap.containsKey(id)) {
					managedObject = (T) idMap.get(id);
				} else {
					managedObject = convertRecordToManagedObject(record);
				}
				if(isDeleted(managedObject)) {
					return;
				}
				attach(managedObject);
				callback.process(managedObject);
			}
		});
	}

	@Override
	public <T extends ManagedObject> void iterate(final CriteriaQuery<T> query, final ManagedObjectCallback<T> callback) {
		// Uses the lazy-load attributes and languages for the query's type code.
		iterate(query, lazyLoadStrategy.getAttributes(query.getTypeCode()), lazyLoadStrategy.getLanguages(), callback);
	}

	/**
	 * An object counts as deleted if its id is queued or already flushed as deleted, or if its
	 * state is one of the two deleted states.
	 */
	private boolean isDeleted(final ManagedObject managedObject) {
		final HybrisId id = managedObject.getId();
		if(deletedIds.contains(id) || toDelete.contains(id)) {
			return true;
		}
		final PersistenceState state = ManagedObjectUtil.getGenericManagedObject(managedObject).getPersistenceState();
		switch (state)
		{
			case PERSISTENT_NEW_DELETED:
			case PERSISTENT_DELETED:
				return true;
			default:
				return false;
		}

	}

}
