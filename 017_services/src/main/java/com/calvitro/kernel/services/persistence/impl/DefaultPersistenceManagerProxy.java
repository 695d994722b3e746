/*
 * Routes every PersistenceManager operation to a PersistenceManagerImpl tied to the current Spring
 * transaction, looked up through TransactionSynchronizationManager with this proxy instance as the
 * resource key. On the first lookup inside active transaction synchronization, it builds that
 * manager from the collaborators injected through the setters. It then binds the manager as a
 * resource and registers it as a synchronization, so later calls in the same transaction reuse it.
 * The injected fields are read only when a manager is built, so changing them later affects only
 * managers built afterwards. Without a bound resource or active synchronization, every delegated
 * call throws IllegalStateException.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.commons.context.LocaleService;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.LoadInterceptor;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.ManagedObjectCallback;
import com.calvitro.kernel.api.Page;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.api.PreFlushInterceptor;
import com.calvitro.kernel.api.SequenceService;
import com.calvitro.kernel.api.UniqueIndexDiadic;
import com.calvitro.kernel.api.UniqueIndexMultiple;
import com.calvitro.kernel.api.UniqueIndexSingle;
import com.calvitro.kernel.api.UniqueIndexTriadic;
import com.calvitro.kernel.api.query.QueryBuilder;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.RelationService;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.services.persistence.LazyLoadStrategy;
import com.calvitro.kernel.services.persistence.ManagedObjectFactory;
import com.calvitro.kernel.services.tracking.TrackingDefinitionRegistry;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.OrderComparator;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@ThreadSafe
public class DefaultPersistenceManagerProxy implements PersistenceManager, PersistenceManagerProxy {

	private TypeSystem typeSystem;
	private ManagedObjectFactory managedObjectFactory;
	private LocaleService localeService;
	private ValueConverter converter;
	private PersistenceService persistenceService;
	private RelationService relationService;
	private LazyLoadStrategy lazyLoadStrategy;
	private TrackingDefinitionRegistry trackingDefinitionRegistry;
	private TenantContextService tenantContextService;
	/**
	 * Fixed at construction and handed to each newly built PersistenceManagerImpl;
	 * setFlushBeforeQuery does not touch this field.
	 */
	private final boolean flushBeforeQuery;
	private Validator validator;
	private TransitiveAttributeResolver transitiveAttributeResolver;
	private SequenceService sequenceService;
	/**
	 * Stays null until setLoadInterceptors runs and is passed on as is; preFlushInterceptors, by
	 * contrast, starts as an empty list.
	 */
	private List<LoadInterceptor> loadInterceptors;
	private List<PreFlushInterceptor> preFlushInterceptors = Collections.emptyList();

	/**
	 * The flag comes through the constructor because the field is final, unlike the other
	 * collaborators, which are set later through setters.
	 */
	public DefaultPersistenceManagerProxy(final boolean flushBeforeQuery)
	{
		this.flushBeforeQuery = flushBeforeQuery;
	}

	@Override
	public <T extends ManagedObject> T create(final Class<T> managedObjectClass) {
		return getCurrentPersistenceManager().create(managedObjectClass);
	}

	@Override
	public <T extends ManagedObject> T create(final Class<T> managedClass, final Map<String, Object> values) {
		return getCurrentPersistenceManager().create(managedClass, values);
	}

	@Override
	public <T extends ManagedObject> T createOrUpdate(final T template)
	{
		return getCurrentPersistenceManager().createOrUpdate(template);
	}

	@Override
	public void remove(final HybrisId id) {
		getCurrentPersistenceManager().remove(id);
	}

	@Override
	public void remove(final ManagedObject managedObject) {
		getCurrentPersistenceManager().remove(managedObject);
	}

	@Override
	public <T extends ManagedObject> List<T> search(final CriteriaQuery<T> query) {
		return getCurrentPersistenceManager().search(query);
	}

	@Override
	public <T extends ManagedObject> Page<T> search(final CriteriaQuery<T> query, final Pageable pageRequest) {
		return getCurrentPersistenceManager().search(query, pageRequest);
	}

	@Override
	public <T extends ManagedObject> void iterate(final CriteriaQuery<T> query, final ManagedObjectCallback<T> callback)
	{
		getCurrentPersistenceManager().iterate(query, callback);
	}

	@Override
	public <T extends ManagedObject> void iterate(final CriteriaQuery<T> query, final Set<String> attributes, final Set<String> languages, final ManagedObjectCallback<T> callback)
	{
		getCurrentPersistenceManager().iterate(query, attributes, languages, callback);
	}

	@Override
	public <T extends ManagedObject> CriteriaQuery<T> createCriteriaQuery(final Class<T> clazz) {
		// The one-argument form always includes subtypes; use the two-argument overload to limit
		// the query to the exact class.
		return createCriteriaQuery(clazz, true);
	}

	@Override
	public <T extends ManagedObject> CriteriaQuery<T> createCriteriaQuery(final Class<T> clazz, final boolean withSubtypes) {
		return getCurrentPersistenceManager().createCriteriaQuery(clazz, withSubtypes);
	}

	@Override
	public void attach(final ManagedObject managedObject) {
		getCurrentPersistenceManager().attach(managedObject);
	}

	@Override
	public void merge(final ManagedObject managedObject) {
		getCurrentPersistenceManager().merge(managedObject);
	}

	@Override
	public void flush() {
		getCurrentPersistenceManager().flush();
	}

	@Override
	public <T extends ManagedObject> T refresh(final T managedObject) {
		return getCurrentPersistenceManager().refresh(managedObject);
	}

	@Override
	public <T extends ManagedObject> QueryBuilder<T> createQuery(final Class<T> clazz) {
		return getCurrentPersistenceManager().createQuery(clazz);
	}

	@Override
	public <T extends ManagedObject> T get(final HybrisId id) {
		return getCurrentPersistenceManager().get(id);
	}

	@Override
	public <T extends ManagedObject> T get(final Class<T> managedClass, final Object... values) {
		return getCurrentPersistenceManager().get(managedClass, values);
	}

	@Override
	public <R extends T, T extends ManagedObject, A1> R getByIndex(final UniqueIndexSingle<T, A1> index, final A1 attribute) {
		return getCurrentPersistenceManager().getByIndex(index, attribute);
	}

	@Override
	public <R extends T, T extends ManagedObject, A1, A2> R getByIndex(final UniqueIndexDiadic<T, A1, A2> index, final A1 attribute1, final A2 attribute2) {
		return getCurrentPersistenceManager().getByIndex(index, attribute1, attribute2);

	}

	@Override
	public <R extends T, T extends ManagedObject, A1, A2, A3> R getByIndex(final UniqueIndexTriadic<T, A1, A2, A3> index, final A1 attribute1, final A2 attribute2,
			final A3 attribute3) {
		return getCurrentPersistenceManager().getByIndex(index, attribute1, attribute2, attribute3);
	}

	@Override
	public <R extends T, T extends ManagedObject> R getByIndex(final UniqueIndexMultiple<T> index, final Object... params) {
		return getCurrentPersistenceManager().getByIndex(index, params);
	}

	@Override
	public PersistenceState getState(final ManagedObject managedObject) {
		return getCurrentPersistenceManager().getState(managedObject);
	}

	@Override
	public void detach(final ManagedObject managedObject) {
		getCurrentPersistenceManager().detach(managedObject);
	}

	@Override
	public void detachAll()
	{
		getCurrentPersistenceManager().detachAll();
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
	}

	@Required
	public void setManagedObjectFactory(final ManagedObjectFactory managedObjectFactory) {
		this.managedObjectFactory = managedObjectFactory;
	}

	@Required
	public void setLocaleService(final LocaleService localeService) {
		this.localeService = localeService;
	}

	@Required
	public void setConverter(final ValueConverter converter) {
		this.converter = converter;
	}

	@Override
	@Required
	public void setPersistenceService(final PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Required
	public void setRelationService(final RelationService relationService) {
		this.relationService = relationService;
	}

	@Override
	public final void setFlushBeforeQuery(final boolean flushBeforeQuery) {
		// Changes only the manager bound to the current transaction, not the flushBeforeQuery
		// field, so it throws outside a transaction and does not outlive that manager.
		getPersistenceManager().setFlushBeforeQuery(flushBeforeQuery);
	}

	@Override
	public LazyLoadStrategy getLazyLoadStrategy() {
		return lazyLoadStrategy;
	}

	@Override
	@Required
	public void setLazyLoadStrategy(final LazyLoadStrategy lazyLoadStrategy) {
		this.lazyLoadStrategy = lazyLoadStrategy;
	}

	/**
	 * Resolves the manager in three cases. With no bound resource and active synchronization, it
	 * builds, binds and registers a new one. With no bound resource and no synchronization, it
	 * throws. With a bound PersistenceManagerImpl, it synchronizes and returns it. Any other bound
	 * type also throws.
	 */
	private PersistenceManager getCurrentPersistenceManager() {
		// Keyed by this proxy object, so two proxy instances get separate managers within one
		// transaction.
		final Object pmResource = TransactionSynchronizationManager.getResource(this);
		if (pmResource == null) {
			final boolean synchr = TransactionSynchronizationManager.isSynchronizationActive();
			if (synchr) {
				// The tenant is checked before anything is built or bound, so a failed call leaves
				// no resource behind and a later call with a tenant set can still join.
				if (!tenantContextService.isCurrentTenantSet()) {
					throw new IllegalStateException("PersistenceManage is unable to join transaction without tenant set.");
				}
				final PersistenceManagerImpl persistenceManager = new PersistenceManagerImpl(this, typeSystem, managedObjectFactory,
						localeService, persistenceService, relationService, lazyLoadStrategy, trackingDefinitionRegistry, converter,
						tenantContextService, flushBeforeQuery, validator, transitiveAttributeResolver, sequenceService, loadInterceptors,
						preFlushInterceptors);
				// Binding comes first so that any lookup during or after registration finds this
				// manager instead of building a second one.
				TransactionSynchronizationManager.bindResource(this, persistenceManager);
				// Registration makes the manager receive the transaction's synchronization
				// callbacks; registerSynchronization accepts only TransactionSynchronization
				// objects.
				TransactionSynchronizationManager.registerSynchronization(persistenceManager);
				return persistenceManager;
			} else {
				//we have no registered persistence manager, we are not in an transaction
				throw new IllegalStateException(
						"Neither extended PersistenceManager is created nor transaction is running. PersistenceManager is not available. Mark your method with @Transactional annotation "
								+ "or invoke bindExtendedPersistenceManager() method in your web filter.");
			}

		} else if (pmResource instanceof PersistenceManagerImpl) {
			// Reached on every call after the first in a transaction, and also when a manager was
			// bound by other means such as the web filter named in the message above;
			// synchronizeWithTransaction is called on every lookup, not only the first.
			final PersistenceManagerImpl persistenceManager = (PersistenceManagerImpl) pmResource;
			persistenceManager.synchronizeWithTransaction();
			return persistenceManager;
		}
		// Reached when something other than a PersistenceManagerImpl is bound under this proxy's
		// key.
		throw new IllegalStateException("Registered PersistenceManager type is unknown.");
	}

	@Override
	public PersistenceManager getPersistenceManager() {
		return getCurrentPersistenceManager();
	}

	@Override
	public void assureSynchronizedWithTransaction() {
		getCurrentPersistenceManager().assureSynchronizedWithTransaction();
	}

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService) {
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setValidator(final Validator validator) {
		this.validator = validator;
	}

	@Override
	@Required
	public void setTrackingDefinitionRegistry(final TrackingDefinitionRegistry trackingDefinitionRegistry) {
		this.trackingDefinitionRegistry = trackingDefinitionRegistry;
	}

	public TrackingDefinitionRegistry getTrackingDefinitionRegistry() {
		return trackingDefinitionRegistry;
	}

	@Override
	@Required
	public void setTransitiveAttributeResolver(final TransitiveAttributeResolver transitiveAttributeResolver) {
		this.transitiveAttributeResolver = transitiveAttributeResolver;
	}

	@Required
	public void setSequenceService(SequenceService sequenceService) {
		this.sequenceService = sequenceService;
	}

	public void setLoadInterceptors(final List<LoadInterceptor> loadInterceptors) {
		// Copies the list so the caller's list is not reordered. OrderComparator sorts ascending
		// by order value and puts objects without an order last. For example, orders 5, none and 1
		// become 1, 5, none, and the stable sort keeps equal ones in the order given.
		this.loadInterceptors = new ArrayList<>(loadInterceptors);
		Collections.sort(this.loadInterceptors, new OrderComparator());
	}

	public void setPreFlushInterceptors(final List<PreFlushInterceptor> preFlushInterceptors) {
		// Same copy-and-sort as for load interceptors; replaces the empty default list.
		this.preFlushInterceptors = new ArrayList<>(preFlushInterceptors);
		Collections.sort(this.preFlushInterceptors, new OrderComparator());
	}

	@Override
	public <T extends ManagedObject> UpdateQuery<T> createUpdateQuery(Class<T> clazz) {
		return getCurrentPersistenceManager().createUpdateQuery(clazz);
	}

}
