/*
 * Routes create, read, update, delete, search, query and batch calls to the PersistenceEngine
 * configured for each type code. Before routing, it checks that records belong to the current
 * tenant. Reads by id can go through the region cache behind CacheController, keyed by
 * HybrisIdCacheKey and widened in place when more attributes are requested. Criteria searches use
 * that region cache under generated QueryCacheKeys, while Query results use a local Guava cache
 * keyed by a digest of the query fingerprint. Both query caches record the type codes each key
 * depends on so that onAllEvents can evict them. Types changed by transactional engines are held
 * in TypeChangeTracker until synchronizeWithTransaction, and queries on those types bypass the
 * caches in the meantime.
 */
package com.calvitro.kernel.persistence.impl;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantSecurityException;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.KernelEvent;
import com.calvitro.kernel.api.KernelEventAware;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.annotations.KernelEventHandler;
import com.calvitro.kernel.api.exceptions.BatchUpdateViolationException;
import com.calvitro.kernel.api.exceptions.PrimaryKeyViolationException;
import com.calvitro.kernel.api.query.QueryBuilder;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.StaleStateException;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.criteria.CachedIterable;
import com.calvitro.kernel.persistence.criteria.InvalidCriteriaException;
import com.calvitro.kernel.persistence.criteria.Query;
import com.calvitro.kernel.persistence.criteria.QueryProperties;
import com.calvitro.kernel.persistence.event.DefaultKernelEvent;
import com.calvitro.kernel.persistence.event.KernelEventDiscovery;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.regioncache.CacheValueLoadException;
import com.calvitro.kernel.regioncache.CacheValueLoader;
import com.calvitro.kernel.regioncache.QueryCacheKeyGenerator;
import com.calvitro.kernel.regioncache.key.CacheKey;
import com.calvitro.kernel.regioncache.key.QueryCacheKey;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * By default <code>PersistenceService</code> implementation delegating to engines
 *
 */
public class DefaultPersistenceService implements PersistenceService, InitializingBean, KernelEventAware
{
	private static final Logger log = LoggerFactory.getLogger(DefaultPersistenceService.class);

	/**
	 * Fixed at construction; with the single-argument constructor it can be true while no
	 * controller is set yet, and afterPropertiesSet then rejects that state.
	 */
	private final boolean cacheEnabled;

	/**
	 * Holds types whose transactional changes are not yet synchronized:
	 * distributeNonTransactionalEvents marks them and synchronizeWithTransaction clears them.
	 * While any dependent type is marked, query and getFromQueryCache call the engine directly.
	 */
	private final TypeChangeTracker typeChangeTracker = new TypeChangeTracker();
	/**
	 * Local cache for query(), keyed by the digest string of the query fingerprint; the builder
	 * sets no size or time bound, so entries leave only through explicit invalidation.
	 */
	private final Cache<String, CachedIterable<EntityRecord>> queryCache = CacheBuilder.newBuilder().build();
	/**
	 * Type code to local query-cache keys, filled inside the loader in query() and drained by
	 * onAllEvents; the synchronized wrapper serialises those puts and removeAll calls.
	 */
	private final Multimap<String, String> queriesForTypecode = Multimaps.synchronizedMultimap(HashMultimap.<String, String> create());
	/**
	 * Type code to region-cache QueryCacheKeys registered by getFromQueryCache; onAllEvents drains
	 * the entries for a type and passes them to cacheController.invalidateAll.
	 */
	private final Multimap<String, CacheKey> oldQueriesForTypecode = Multimaps
			.synchronizedMultimap(HashMultimap.<String, CacheKey> create());
	private PersistenceConfiguration persistenceConfiguration;
	private CacheController cacheController;
	private QueryCacheKeyGenerator queryCacheKeyGenerator;
	private TypeSystem typeSystem;
	private TenantContextService tenantContextService;
	private KernelEventDiscovery eventDiscovery;

	/**
	 * Default no-arg constructor with cacheEnabled set to <code>false</code>
	 */
	public DefaultPersistenceService()
	{
		// Caching is off here, so afterPropertiesSet discards any controller injected later
		// through setCacheController.
		this(false, null);
	}

	/**
	 * Constructor
	 * @param cacheEnabled if set to <code>true</code> - cache will be enabled for read/write operations by default, caching flag at method level is also supported
	 * @param cacheController
	 */
	public DefaultPersistenceService(final boolean cacheEnabled, final CacheController cacheController)
	{
		// Caching needs both the flag and a controller; a true flag with a null controller leaves
		// caching off instead of failing.
		this.cacheEnabled = cacheEnabled && cacheController != null;
		this.cacheController = cacheEnabled ? cacheController : null;
	}

	/**
	 * Constructor
	 * @param cacheEnabled if set to <code>true</code> - cache will be enabled for read/write operations by default, caching flag at method level is also supported
	 */
	public DefaultPersistenceService(final boolean cacheEnabled)
	{
		// The flag is kept as given, so a controller must be set via setCacheController before
		// afterPropertiesSet, which throws if it is still missing.
		this.cacheEnabled = cacheEnabled;
	}

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setEventDiscovery(final KernelEventDiscovery eventDiscovery)
	{
		this.eventDiscovery = eventDiscovery;
	}

	/**
	 * Runs after the setters. Clearing the controller when caching is off matters because
	 * onAllEvents tests the controller for null, not cacheEnabled.
	 */
	public void afterPropertiesSet()
	{
		if (!cacheEnabled)
		{
			this.cacheController = null;
		}
		if (cacheEnabled && cacheController == null)
		{
			throw new IllegalStateException("Cache is enabled but cacheController bean not found");
		}
	}

	@Override
	public void delete(final HybrisId id)
	{
		// The tenant is checked before the engine lookup, so a foreign id raises
		// TenantSecurityException without reaching any engine.
		assertRecordBelongsToCurrentTenant(id.getTenant());
		getEngine(id.getTypeCode()).delete(id);
	}

	private void assertRecordBelongsToCurrentTenant(final String tenant)
	{
		if (wrongTenant(tenant))
		{
			throw new TenantSecurityException(tenantContextService.getCurrentTenant(), tenant);
		}
	}

	/**
	 * Precondition for updates: no natural primary key attribute may carry a non-null value; a key
	 * present with value null passes.
	 */
	private void assertPrimaryKeyUntouchOnUpdate(final EntityRecord values)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(values.getTypeCode());
		final Map<String, Object> valuesMap = values.getValuesMap();
		for (final Attribute primaryKey : type.getNaturalPrimaryKey())
		{
			if (valuesMap.get(primaryKey.getName()) != null)
			{
				throw new PrimaryKeyViolationException("Updating attribute: " + values.getTypeCode() + "#" + primaryKey.getName()
						+ " which is part of the primary key is prohibited.");
			}
		}
	}

	private boolean wrongTenant(final String tenant)
	{
		// Exact equals against the current tenant; the current tenant must be non-null or this
		// throws NullPointerException.
		return !tenantContextService.getCurrentTenant().equals(tenant);
	}

	@Override
	public boolean exists(final HybrisId id)
	{
		// Unlike delete, a foreign tenant yields false here instead of an exception, and the
		// engine is not consulted.
		return !wrongTenant(id.getTenant()) && getEngine(id.getTypeCode()).exists(id);
	}

	@Override
	public EntityRecord read(final HybrisId id, final Set<String> attributes, final Set<String> languages)
	{
		return read(id, attributes, languages, cacheEnabled);
	}

	@Override
	public EntityRecord read(final HybrisId id, final Set<String> attributes, final Set<String> languages, final boolean useCache)
	{
		// Reads of another tenant's id quietly return null.
		if (wrongTenant(id.getTenant()))
		{
			return null;
		}
		final PersistenceEngine engine = getEngine(id.getTypeCode());
		final EntityRecord read;

		// The global flag and the per-call flag must both be true; useCache true with caching
		// disabled still reads straight from the engine.
		if (cacheEnabled && useCache)
		{
			read = getFromCache(engine, id, attributes, languages);
		}
		else
		{
			read = readRecord(engine, id, attributes, languages);
		}
		// Unowned many-to-many values are added after the cache step, so they are never cached and
		// are recomputed on every read.
		return addUnownedM2N(id, attributes, read);

	}

	@Override
	public long count(final Query query)
	{
		final PersistenceEngine engine = getEngine(getTypeCode(query));
		return engine.count(query);
	}

	private EntityRecord readRecord(final PersistenceEngine engine, final HybrisId id, final Set<String> attributes,
			final Set<String> languages)
	{
		return engine.read(id, attributes, languages);
	}

	/**
	 * The loader stores the first read; when the cached wrapper does not cover the requested
	 * attributes and languages, the engine is read again and the result merged and written back.
	 */
	private EntityRecord getFromCache(final PersistenceEngine engine, final HybrisId id, final Set<String> attributes,
			final Set<String> languages)
	{
		final CacheKey key = new HybrisIdCacheKey(id);

		CacheEntityWrapper cachedEntity = (CacheEntityWrapper) cacheController.getWithLoader(key,
				new CacheValueLoader<java.io.Serializable>()
				{
					@Override
					public java.io.Serializable load(final CacheKey key) throws CacheValueLoadException
					{
						final EntityRecord read = readRecord(engine, id, attributes, languages);
						return read == null ? null : new CacheEntityWrapper(read, attributes, languages);
					}
				});

		if (cachedEntity == null || !cachedEntity.contains(attributes, languages))
		{
			// Null attributes stay null, meaning a full read. Example: cache holds {a,b} and
			// {a,b,c} is requested, so only {c} is read and merged, after which the wrapper covers
			// all three. A one-attribute request is not reduced.
			final Set<String> attributesToRead = attributes != null ? new HashSet<String>(attributes) : null;
			if (cachedEntity != null && attributesToRead != null && attributesToRead.size() > 1)
			{
				attributesToRead.removeAll(cachedEntity.getEntityRecord().getAttributeNames());
			}
			final EntityRecord read = readRecord(engine, id, attributesToRead, languages);
			// When the engine has nothing, any partial cached record is still returned; with no
			// cache entry either, the result is null.
			if (read == null)
			{
				if (cachedEntity == null)
				{
					return null;
				}
				return cachedEntity.getEntityRecord();
			}
			if (cachedEntity == null)
			{
				cachedEntity = new CacheEntityWrapper(read, attributesToRead, languages);
			}
			else
			{
				cachedEntity = cachedEntity.merge(read, attributesToRead, languages);
			}
			cacheController.put(key, cachedEntity, 0L);
		}

		return cachedEntity.getEntityRecord();
	}

	/**
	 * For each many-to-many relation that getRelations returns for the requested attributes, the
	 * counterpart's engine finds the owners whose counterpart collection holds this id. Those ids
	 * are stored under this attribute's name.
	 */
	private EntityRecord addUnownedM2N(final HybrisId id, final Set<String> attributes, final EntityRecord record)
	{
		EntityRecord result = record;
		Map<String, Object> relations = null;
		for (final Attribute attribute : typeSystem.getManagedObjectType(id.getTypeCode()).getRelations(attributes,
				Attribute.RelationType.many2many, Boolean.FALSE))
		{
			if (relations == null)
			{
				relations = new HashMap<>();
			}
			final Attribute counterPart = attribute.getRelationEnd().getCounterPart();
			final String refTypeCode = counterPart.getEnclosingType().getTypeCode();
			final Collection<HybrisId> foreignKeys = getEngine(refTypeCode).findCollectionOwnersByElementId(refTypeCode,
					counterPart.getName(), id);
			relations.put(attribute.getName(), foreignKeys);
		}
		// With no such relations the record, even null, is returned unchanged; otherwise a new
		// record is built, so a null read still yields a record holding only relation values.
		if (relations != null)
		{
			final Map<String, Object> newRead = new HashMap<String, Object>();
			if (record != null)
			{
				newRead.putAll(record.getValuesMap());
			}
			newRead.putAll(relations);
			result = new EntityRecord(id.getTenant(), id.getTypeCode(), id, newRead);
		}
		return result;
	}

	@Override
	public HybrisId create(final EntityRecord values)
	{
		assertRecordBelongsToCurrentTenant(values.getTenant());
		// Missing timestamps are filled before the engine create; update does not touch them.
		return getEngine(values.getTypeCode()).create(supplyCreationAndModifiedTime(values));
	}

	@Override
	public HybrisId update(final EntityRecord values)
	{
		try
		{
			assertRecordBelongsToCurrentTenant(values.getTenant());
			assertPrimaryKeyUntouchOnUpdate(values);
			return getEngine(values.getTypeCode()).update(values);
		}
		catch (final StaleStateException sse)
		{
			// A stale update drops the cached entity, so the next cached read fetches the current
			// state; the exception is rethrown unchanged.
			if (cacheEnabled)
			{
				cacheController.invalidate(new HybrisIdCacheKey(values.getHybrisId()));
			}
			throw sse;
		}
	}

	@Override
	public List<EntityRecord> search(final Criteria criteria, final Set<String> attributes, final Set<String> languages,
			final Pageable pageInfo)
	{
		// Limit and paging are mutually exclusive; the check runs before any engine lookup.
		if (pageInfo != null && criteria.getLimit() != null)
		{
			throw new InvalidCriteriaException("Using limit operator and paging at once is not permitted.");
		}
		final PersistenceEngine engine = getEngine(criteria.getTypeCode());
		final List<EntityRecord> result;
		if (cacheEnabled && criteria.isCacheable())
		{
			result = getFromQueryCache(engine, criteria, attributes, languages, pageInfo);
		}
		else
		{
			result = engine.search(criteria, attributes, languages, pageInfo);
		}
		return result;
	}

	@Override
	public long getCount(final Criteria criteria)
	{
		return getEngine(criteria.getTypeCode()).getCount(criteria);
	}

	/**
	 * For each event, every cached query that depends on its type is dropped, both from the local
	 * query cache and from the region cache. That type's entries are removed from the multimaps
	 * first. A DELETE also evicts the entity itself.
	 */
	@KernelEventHandler
	public void onAllEvents(final Collection<KernelEvent> events)
	{
		for (final KernelEvent event : events)
		{
			final String typeCode = event.getHybrisId().getTypeCode();
			log.debug("invalidate query cache for typeCode:{}", typeCode);
			// removeAll returns and clears the keys, so a later event for the same type in this
			// batch finds none left to evict.
			final Collection<String> keys = queriesForTypecode.removeAll(typeCode);
			final Collection<CacheKey> oldKeys = oldQueriesForTypecode.removeAll(typeCode);
			for (final String key : keys)
			{
				queryCache.invalidate(key);
			}

			// Tests the controller rather than cacheEnabled; afterPropertiesSet guarantees it is
			// null when caching is off.
			if (cacheController != null)
			{
				cacheController.invalidateAll(oldKeys);
			}

			if (event.getEventType() == KernelEventType.DELETE)
			{
				// invalidate does nothing when caching is disabled.
				invalidate(event.getHybrisId());
			}
		}
	}

	@Override
	public Iterable<EntityRecord> query(final Query query, final QueryProperties properties)
	{
		// Both the bypass path and the CachedIterable loader run the engine through this one
		// function.
		final Function<QueryProperties, Iterable<EntityRecord>> function = new Function<QueryProperties, Iterable<EntityRecord>>()
		{
			@Override
			@Nullable
			public Iterable<EntityRecord> apply(@Nullable final QueryProperties pageable)
			{
				return getEngine(getTypeCode(query)).query(query, pageable);
			}
		};

		// BYPASS neither reads the cache nor registers keys.
		if (properties.getCacheMode() == QueryBuilder.CacheMode.BYPASS)
		{
			return function.apply(properties);
		}
		final String typeCode = getTypeCode(query);
		// The SHA-1 digest bytes are turned into a String with the platform charset, giving a
		// fixed-size key whatever the fingerprint length.
		final String key = new String(DigestUtils
				.sha(query.fingerPrint()));// to reduce size of key

		// REFRESH evicts and reloads without checking the tracker. Other modes go straight to the
		// engine, uncached, if the main type or any joined type has pending changes.
		if (properties.getCacheMode() == QueryBuilder.CacheMode.REFRESH)
		{
			queryCache.invalidate(key);
		}
		else if (typeChangeTracker.isAnyChanged(new ImmutableList.Builder().add(typeCode)
				.addAll(getEngine(typeCode).getJoinCodes(query)).build().toArray()))
		{
			return function.apply(properties);
		}
		try
		{
			// On a miss the loader registers the key under the main type and each join type, so an
			// event on any of them evicts it; iterable(properties) then serves the requested page.
			return queryCache.get(key, new Callable<CachedIterable<EntityRecord>>()
			{
				@Override
				public CachedIterable<EntityRecord> call() throws Exception
				{
					queriesForTypecode.put(typeCode, key);
					for (final String code : getEngine(typeCode).getJoinCodes(query))
					{
						queriesForTypecode.put(code, key);
					}
					return new CachedIterable<EntityRecord>(function);
				}
			}).iterable(properties);
		}
		catch (final ExecutionException e)
		{
			// propagate always rethrows, so the return below is only reached formally.
			Throwables.propagate(e);
		}
		return null;
	}

	String getTypeCode(final Query query)
	{
		// Maps query.getType() through the type system to its type code, which selects the engine.
		return typeSystem.getManagedObjectType(query.getType()).getTypeCode();
	}

	private List<EntityRecord> getFromQueryCache(final PersistenceEngine engine, final Criteria criteria,
			final Set<String> attributes, final Set<String> languages, final Pageable pageInfo)
	{
		// A negative TTL is rejected before a cache key is generated.
		if (criteria.getTTLms() < 0)
		{
			throw new IllegalArgumentException("TTL time must not be negative");
		}

		final QueryCacheKey cacheKey = queryCacheKeyGenerator.generate(criteria, pageInfo);
		final String[] types = cacheKey.getDependentTypes();

		// Pending transactional changes on any dependent type skip the cache, so uncommitted state
		// is neither served nor stored.
		if (typeChangeTracker.isAnyChanged(types))
		{
			return engine.search(criteria, attributes, languages, pageInfo);
		}
		return (List<EntityRecord>) cacheController.getWithLoader(cacheKey, new CacheValueLoader<java.io.Serializable>()
		{
			@Override
			public java.io.Serializable load(final CacheKey key) throws CacheValueLoadException
			{
				// Dependent types are registered only on a miss, inside the loader. The engine
				// result is cast to Serializable, so a non-serializable list fails with
				// ClassCastException.
				for (int i = 0; i < types.length; i++)
				{
					oldQueriesForTypecode.put(types[i], cacheKey);
				}
				return (java.io.Serializable) engine.search(criteria, attributes, languages, pageInfo);
			}
		}, criteria.getTTLms());
	}

	PersistenceEngine getEngine(final String typeCode)
	{
		// Every operation resolves its engine here; an unmapped type code fails with
		// IllegalArgumentException naming it.
		final PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode(typeCode);

		if (engine == null)
		{
			throw new IllegalArgumentException("typeCode " + typeCode + " could not be mapped to persistence engine");
		}
		return engine;
	}

	@Override
	public boolean isAvailable(final Class<? extends PersistenceEngine> clazz)
	{
		// A missing engine bean throws rather than returning false.
		final PersistenceEngine engine = persistenceConfiguration.getEngineOfType(clazz);
		if (engine == null)
		{
			throw new IllegalStateException("Persistence engine not available, bean not provided for class " + clazz);
		}
		return engine.isAvailable();

	}

	public PersistenceConfiguration getPersistenceConfiguration()
	{
		return persistenceConfiguration;
	}

	@Required
	public void setPersistenceConfiguration(final PersistenceConfiguration persistenceConfiguration)
	{
		this.persistenceConfiguration = persistenceConfiguration;
	}

	@Override
	public EntityRecord mergeEntityRecord(final EntityRecord entityRecord, final Map<String, ?> addedValueMap)
	{
		// Added values override existing ones. Example: {a=1,b=2} merged with {b=3} gives
		// {a=1,b=3} in a new record with the same tenant, type and id.
		if (entityRecord == null)
		{ // Cannot merge over nothing
			return null;
		}
		if (addedValueMap == null)
		{ // Nothing to merge
			return entityRecord;
		}
		final Map<String, Object> valueMap = new HashMap<String, Object>(entityRecord.getValuesMap());
		valueMap.putAll(addedValueMap);
		return new EntityRecord(entityRecord.getTenant(), entityRecord.getTypeCode(), entityRecord.getHybrisId(), valueMap);
	}

	@Override
	public void invalidate(final HybrisId id)
	{
		// A null id is ignored.
		if (cacheEnabled && id != null)
		{
			cacheController.invalidate(new HybrisIdCacheKey(id));
		}
	}

	public void setQueryCacheKeyGenerator(final QueryCacheKeyGenerator queryCacheKeyGenerator)
	{
		this.queryCacheKeyGenerator = queryCacheKeyGenerator;
	}

	public CacheController getCacheController()
	{
		return cacheController;

	}

	/**
	 * Even when caching is disabled this accepts a controller; afterPropertiesSet clears it again.
	 */
	public void setCacheController(final CacheController cacheController)
	{
		this.cacheController = cacheController;
	}

	public boolean isCacheEnabled()
	{
		return cacheEnabled;
	}

	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	/**
	 * Evicts updated and deleted entities first, then publishes the events, then clears the
	 * tracker so cached queries are used again.
	 */
	@Override
	public void synchronizeWithTransaction(final Collection<DefaultKernelEvent> events)
	{
		syncCache(events);

		eventDiscovery.publishEventAsynchronously(events);
		typeChangeTracker.reset();
	}

	@Override
	public Collection<DefaultKernelEvent> distributeNonTransactionalEvents(final Collection<DefaultKernelEvent> events)
	{
		// Events from engines with TRANSACTIONS are deferred: they are returned to the caller and
		// their types marked in the tracker. All others are evicted and published now.
		final ArrayList<DefaultKernelEvent> unprocessed = new ArrayList<>();
		final ArrayList<DefaultKernelEvent> processed = new ArrayList<>();
		for (final DefaultKernelEvent event : events)
		{
			final PersistenceEngine engine = getEngine(event.getHybrisId().getTypeCode());

			if (engine.supports(EngineFeature.TRANSACTIONS))
			{
				unprocessed.add(event);
			}
			else
			{
				processed.add(event);
			}
		}

		syncCache(processed);

		eventDiscovery.publishEventAsynchronously(processed);
		typeChangeTracker.track(unprocessed);
		return unprocessed;

	}

	/**
	 * Only missing timestamps are filled and existing ones kept; the record is copied only when
	 * one is missing. Each timestamp gets its own new Date().
	 */
	private EntityRecord supplyCreationAndModifiedTime(final EntityRecord record)
	{
		EntityRecord recToSave = record;
		if (record.getAttribute(ManagedObject.CREATIONTIME.name()) == null
				|| record.getAttribute(ManagedObject.MODIFIEDTIME.name()) == null)
		{
			final Map<String, Object> map = new HashMap<>(record.getValuesMap());
			if (record.getAttribute(ManagedObject.CREATIONTIME.name()) == null)
			{
				map.put(ManagedObject.CREATIONTIME.name(), new Date());
			}

			if (record.getAttribute(ManagedObject.MODIFIEDTIME.name()) == null)
			{
				map.put(ManagedObject.MODIFIEDTIME.name(), new Date());
			}
			recToSave = new EntityRecord(record.getTenant(), record.getTypeCode(), record.getHybrisId(), map);
		}
		return recToSave;
	}

	private void syncCache(final Collection<DefaultKernelEvent> events)
	{
		// Only UPDATE and DELETE events evict entity keys; a non-empty key list is sent in one
		// invalidateAll call.
		if (cacheEnabled && events != null && !events.isEmpty())
		{
			final List<CacheKey> keys = new ArrayList<CacheKey>(events.size());
			for (final KernelEvent event : events)
			{
				if (event.getEventType() == KernelEventType.UPDATE || event.getEventType() == KernelEventType.DELETE)
				{
					keys.add(new HybrisIdCacheKey(event.getHybrisId()));
				}
			}
			if (!keys.isEmpty())
			{
				cacheController.invalidateAll(keys);
			}
		}
	}

	@Override
	public void batchUpdate(final List<BatchUpdateInput> list)
	{
		try
		{

			// ArrayListMultimap keeps input order per engine and its get returns a List, which
			// makes the cast valid.
			final Multimap<PersistenceEngine, BatchUpdateInput> enginesPerBatch = assignToEngine(list);

			for (final PersistenceEngine engine : enginesPerBatch.keySet())
			{
				final List<BatchUpdateInput> listPerEngine = (List<BatchUpdateInput>) enginesPerBatch.get(engine);
				if (!listPerEngine.isEmpty())
				{
					engine.batchUpdate(listPerEngine);
				}
			}
		}
		catch (final StaleStateException sse)
		{
			// On a stale batch, every entity that already has an id is evicted, so records without
			// an id are skipped. The exception is then rethrown.
			final Set<CacheKey> toInvalidate = new HashSet<>();
			for (final BatchUpdateInput batch : list)
			{
				if (batch.getEntityRecord().getHybrisId() != null)
				{
					toInvalidate.add(new HybrisIdCacheKey(batch.getEntityRecord().getHybrisId()));
				}
			}
			if (cacheEnabled && !toInvalidate.isEmpty())
			{
				cacheController.invalidateAll(toInvalidate);
			}
			throw sse;
		}

	}

	private Multimap<PersistenceEngine, BatchUpdateInput> assignToEngine(final List<BatchUpdateInput> list)
	{
		final Multimap<PersistenceEngine, BatchUpdateInput> multimap = ArrayListMultimap.create();

		// All inputs are validated and grouped before any engine runs, so one invalid entry stops
		// the batch before any write.
		for (final BatchUpdateInput crudOperationInput : list)
		{
			assertEntityRecordForBatchUpdate(crudOperationInput);
			final String typeCode = crudOperationInput.getEntityRecord().getTypeCode();
			multimap.put(getEngine(typeCode), crudOperationInput);
		}
		return multimap;
	}

	private void assertEntityRecordForBatchUpdate(final BatchUpdateInput crudOperationInput)
	{
		final CrudEnum crudEnum = crudOperationInput.getCrudEnum();
		final EntityRecord entityRecord = crudOperationInput.getEntityRecord();

		switch (crudEnum)
		{
			case CREATE:
				// The timestamped copy replaces the record on the input object itself; the tenant
				// check then uses the original record, whose tenant the copy keeps.
				crudOperationInput.setEntityRecord(supplyCreationAndModifiedTime(entityRecord));
				assertRecordBelongsToCurrentTenant(entityRecord.getTenant());
				break;
			case UPDATE:
				assertRecordBelongsToCurrentTenant(entityRecord.getTenant());
				assertPrimaryKeyUntouchOnUpdate(entityRecord);
				break;
			case DELETE:
				assertRecordBelongsToCurrentTenant(entityRecord.getTenant());
				break;
			// READ and any other value are rejected for batches.
			case READ:
			default:
				throw new BatchUpdateViolationException("Not supported crud operation: " + crudEnum);
		}
	}

	@Override
	public void iterate(final Criteria criteria, final Set<String> attributes, final Set<String> languages,
			final EntityRecordCallback recordCallback)
	{
		// No tenant check or caching here; the engine drives the callback directly.
		getEngine(criteria.getTypeCode()).iterate(criteria, attributes, languages, recordCallback);

	}

	@Override
	public int updateByCriteria(final UpdateQuery updateQuery)
	{
		// Resolves the type code the same way getTypeCode does for queries, then lets that engine
		// apply the update and return its count.
		final String typeCode = typeSystem.getManagedObjectType(updateQuery.getType()).getTypeCode();
		return getEngine(typeCode).updateByCriteria(updateQuery);
	}
}
