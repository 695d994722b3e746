/*
 * Loads data from JSON and multi-CSV resources into persistence. Every deserialized item goes
 * through an ImportBatchCollector, which decorates, validates and writes records in batches. Each
 * load creates one ImportCacheSynchronizer, which the collector shares and which is closed when
 * the load returns, so cache keys of modified entities get invalidated. Plain entities are
 * submitted as CREATE records. Many-to-many relations, maps and collections from CSV become
 * partial owner records submitted as UPDATE. With ignoreErrors a load runs through a
 * TransactionTemplate; otherwise it runs in whatever transaction context the caller has.
 */
package com.calvitro.kernel.persistence.importing;

import com.google.common.base.Charsets;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.DefaultValuesService;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.exporting.AttributeAwareMapData;
import com.calvitro.kernel.persistence.exporting.CollectionData;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.exporting.JsonSerializationService;
import com.calvitro.kernel.persistence.exporting.ManyToManyRelationData;
import com.calvitro.kernel.persistence.exporting.MultiCsvSerializationService;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.utils.ChangeAwareCollection;
import com.calvitro.kernel.utils.ChangeAwareMap;
import com.calvitro.kernel.utils.ClasspathScanningResourceFetcher;
import com.calvitro.kernel.utils.CollectionFactory;
import com.calvitro.kernel.utils.ResourceFetcher;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.Resource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class DefaultImportService implements ImportService
{
	private static final Logger LOG = LoggerFactory.getLogger(DefaultImportService.class);
	/**
	 * Classpath patterns scanned by loadProjectData; all JSON matches are loaded before any
	 * multi-CSV match.
	 */
	private static final String JSON_FILE_SUFFIX = "/META-INF/initial-data-*.json";
	private static final String CSV_FILE_SUFFIX = "/META-INF/initial-data-*.mcsv";

	private PersistenceConfiguration persistenceConfiguration;
	private JsonSerializationService jsonSerialisationService;
	private MultiCsvSerializationService multiCsvSerialisationService;
	private PersistenceService persistenceService;
	private TypeSystem typeSystem;
	private DefaultValuesService defaultValuesService;
	private ConversionService conversionService;
	private ImportKeyCreator keyCreator;
	private TenantContextService tenantContext;
	private PlatformTransactionManager transactionManager;
	private CacheController cacheController;
	/**
	 * Defaults to false, in which case the synchronizer registers nothing, invalidates nothing and
	 * never clears the cache.
	 */
	private boolean cacheEnabled;
	/**
	 * Flush threshold for the batch collector. Left at 0, every collected record is flushed on its
	 * own, because the buffer size after an add is at least 1 and so always reaches it.
	 */
	private long importBatchSize;
	/**
	 * Invalidates per flushed chunk unless the setter supplies another mode.
	 */
	private ImportCacheSynchMode cacheSyncMode = ImportCacheSynchMode.AFTER_IMPORT_CHUNK;

	/**
	 * Through the Spring proxy this runs in one transaction. Strict resource loads and their
	 * REQUIRED batch writes join it, so an unchecked exception from any resource rolls back the
	 * whole load.
	 */
	@Override
	@Transactional
	public void loadProjectData()
	{
		LOG.info("Loading default data from classpath resources: " + JSON_FILE_SUFFIX + " , " + CSV_FILE_SUFFIX);
		// The mapping is cleared for the current tenant here and again at the start of each
		// resource load.
		keyCreator.clearMapping(tenantContext.getCurrentTenant());
		ResourceFetcher fetcher = new ClasspathScanningResourceFetcher();
		for (Resource resource : fetcher.fetchResources(JSON_FILE_SUFFIX))
		{
			loadJsonResource(resource);
		}
		for (Resource resource : fetcher.fetchResources(CSV_FILE_SUFFIX))
		{
			loadMcsvResource(resource);
		}
	}

	/**
	 * This service has one data set, the classpath initial data, which it loads as project data;
	 * there is no essential data to load.
	 */
	@Override
	public void loadEssentialData()
	{
		LOG.debug("No essential data: initial data is loaded as project data");
	}

	/**
	 * Strict single-resource load: errors propagate, and writes use the caller's transaction
	 * context.
	 */
	@Override
	public long loadMcsvResource(final Resource resource)
	{
		return loadMcsvResource(resource, false, false);
	}

	/**
	 * Returns the number of non-empty records handed to the collector; under ignoreErrors this
	 * includes records whose write failed.
	 */
	public long loadMcsvResource(final Resource resource, boolean incremental, boolean ignoreErrors)
	{
		final ImportCacheSynchronizer cacheSynch = new ImportCacheSynchronizer(persistenceConfiguration, cacheSyncMode,
				cacheController, cacheEnabled);
		// Closing the synchronizer at the end invalidates any keys still deferred, clears the
		// whole cache in AFTER_IMPORT mode and unbinds it from the transaction.
		try (ImportCacheSynchronizer synchronizer = cacheSynch)
		{
			// Each resource starts with an empty key mapping for the tenant.
			keyCreator.clearMapping(tenantContext.getCurrentTenant());
			final ImportBatchCollector batchCollector = createBatchCollector(ignoreErrors, cacheSynch);
			// Entity rows are passed as CREATE, which makes the collector fill defaults and
			// validate them before buffering.
			DeserializationCallback<EntityRecord> entityCallback = new DeserializationCallback<EntityRecord>()
			{

				@Override
				public void handleDeserializedData(EntityRecord data)
				{
					batchCollector.collect(data, CrudEnum.CREATE);
				}
			};

			// Relation, map and collection rows carry one attribute of an owner, so they go in as
			// UPDATE and skip decoration and validation.
			final DeserializationCallback<ManyToManyRelationData> relationCallback = new DeserializationCallback<ManyToManyRelationData>()
			{

				@Override
				public void handleDeserializedData(final ManyToManyRelationData data)
				{
					batchCollector.collect(getRelationRecord(data), CrudEnum.UPDATE);
				}

			};
			final DeserializationCallback<AttributeAwareMapData<?, ?>> mapCallback = new DeserializationCallback<AttributeAwareMapData<?, ?>>()
			{

				@Override
				public void handleDeserializedData(final AttributeAwareMapData<?, ?> data)
				{
					batchCollector.collect(getMapRecord(data), CrudEnum.UPDATE);
				}

			};

			final DeserializationCallback<CollectionData> collectionCallback = new DeserializationCallback<CollectionData>()
			{

				@Override
				public void handleDeserializedData(final CollectionData data)
				{
					batchCollector.collect(getCollectionRecord(data), CrudEnum.UPDATE);
				}
			};


			TransactionCallback<Long> callback = new TransactionCallback<Long>()
			{
				@Override
				public Long doInTransaction(TransactionStatus status)
				{
					try
					{
						// Binds the synchronizer to a transaction the template may have started
						// after construction, so deferred keys are invalidated when that
						// transaction completes.
						cacheSynch.syncWithTransaction();
						multiCsvSerialisationService.deserialize(entityCallback, relationCallback, mapCallback, collectionCallback,
								resource);
						LOG.info("Loaded csv file " + resource);
					}
					catch (Exception e)
					{

						// Wraps any failure, including batch writes triggered by collect during
						// deserialization, and repeats the cause message in the text.
						throw new SerializationException("Unable to load resource " + resource + "\nCaused by: " + e.getMessage(), e);
					}
					// Reached only after deserialization succeeded; writes the last partial batch,
					// e.g. 1250 records with batch size 500 leave 250 for this call.
					batchCollector.flush(); // also flush all remaining in any case
					return batchCollector.getProcessedCnt();
				}
			};

			// With ignoreErrors, a TransactionTemplate with default REQUIRED propagation joins an
			// active transaction or starts one. Otherwise the callback runs directly with a null
			// status, which it never reads.
			if (ignoreErrors)
			{
				return new TransactionTemplate(transactionManager).execute(callback);
			}
			else
			{
				return callback.doInTransaction(null);
			}
		}
	}

	/**
	 * All batches of one load share that load's synchronizer, so each flush registers its modified
	 * keys with it.
	 */
	private ImportBatchCollector createBatchCollector(boolean ignoreErrors, ImportCacheSynchronizer cache)
	{
		return new ImportBatchCollector(persistenceService, typeSystem, defaultValuesService,
				conversionService, keyCreator, transactionManager, importBatchSize, ignoreErrors, cache);
	}

	@Override
	public long loadJsonResource(final Resource resource)
	{
		return loadJsonResource(resource, false, false);
	}

	/**
	 * Same flow as the CSV load, but only entities, all submitted as CREATE. The stream is read as
	 * UTF-8 and closed by try-with-resources before the final flush.
	 */
	public long loadJsonResource(final Resource resource, boolean increamental, boolean ignoreErrors)
	{
		final ImportCacheSynchronizer cacheSynch = new ImportCacheSynchronizer(persistenceConfiguration, cacheSyncMode,
				cacheController, cacheEnabled);
		try (final ImportCacheSynchronizer synchronizer = cacheSynch)
		{
			keyCreator.clearMapping(tenantContext.getCurrentTenant());
			final ImportBatchCollector batchCollector = createBatchCollector(ignoreErrors, cacheSynch);
			TransactionCallback<Long> callback = new TransactionCallback<Long>()
			{
				@Override
				public Long doInTransaction(TransactionStatus status)
				{
					// As in the CSV load, binds the synchronizer to a transaction started by the
					// template.
					cacheSynch.syncWithTransaction();
					try (final InputStreamReader inputStream = new InputStreamReader(resource.getInputStream(), Charsets.UTF_8))
					{

						jsonSerialisationService.deserialize(new DeserializationCallback<EntityRecord>()
						{

							@Override
							public void handleDeserializedData(EntityRecord data)
							{
								batchCollector.collect(data, CrudEnum.CREATE);
							}
						}, inputStream);
						LOG.info("Loaded json file " + resource);
					}
					catch (Exception e)
					{
						// Unlike the CSV variant, the cause message is not repeated in the text.
						throw new SerializationException("Unable to load resource " + resource, e);
					}
					batchCollector.flush();
					return batchCollector.getProcessedCnt();
				}
			};
			if (ignoreErrors)
			{
				return new TransactionTemplate(transactionManager).execute(callback);
			}
			else
			{
				return callback.doInTransaction(null);
			}
		}
	}

	/**
	 * Builds a record for the owner whose only value is the collection attribute holding a
	 * change-aware wrapper of the values; other attributes of the owner are absent from the map,
	 * not set to null.
	 */
	private EntityRecord getCollectionRecord(final CollectionData collectionData)
	{
		HybrisId ownerId = collectionData.getOwnerId();
		Map<String, Object> entityValues = new HashMap<String, Object>();
		ChangeAwareCollection<Object> collection = CollectionFactory
				.createChangeAwareCollection(false, collectionData.getValues(), null, false);
		collection.touch();
		entityValues.put(collectionData.getAttributeName(), collection);
		return new EntityRecord(ownerId.getTenant(), ownerId.getTypeCode(), ownerId, entityValues);
	}


	/**
	 * Same shape as getCollectionRecord, but the single value is a change-aware map built from the
	 * data's entries.
	 */
	private EntityRecord getMapRecord(final AttributeAwareMapData<?, ?> mapData)
	{
		HybrisId ownerId = mapData.getOwnerId();
		Map<String, Object> entityValues = new HashMap<String, Object>();
		ChangeAwareMap<?, ?> value = new ChangeAwareMap(mapData.getAsMap(), null, false);
		value.touch();
		entityValues.put(mapData.getMapAttributeName(), value);
		return new EntityRecord(ownerId.getTenant(), ownerId.getTypeCode(), ownerId, entityValues);
	}

	/**
	 * Example: owner O with owning attribute attr and counterparts [A, B] gives a record for O
	 * whose only value is attr -> [A, B]. With no counterparts the list is empty, but the values
	 * map still has one entry, so the collector does not drop the record.
	 */
	private EntityRecord getRelationRecord(final ManyToManyRelationData relation)
	{

		final HybrisId owningSideId = relation.getOwnerId();
		Collection<HybrisId> relationalAttributeValue = new ArrayList<HybrisId>();
		Map<String, Object> owningSideEntityValues = new HashMap<String, Object>();
		// The list is put into the map before it is filled; since the map holds that same list,
		// the later adds appear in the record.
		owningSideEntityValues.put(relation.getOwningAttributeName(), relationalAttributeValue);
		for (HybrisId counterPartSideId : relation.getCounterPartIds())
		{
			relationalAttributeValue.add(counterPartSideId);
		}

		return new EntityRecord(owningSideId.getTenant(), owningSideId.getTypeCode(), owningSideId,
				owningSideEntityValues);
	}

	@Required
	public void setJsonSerializationService(JsonSerializationService jsonSerializationService)
	{
		this.jsonSerialisationService = jsonSerializationService;
	}

	@Required
	public void setPersistenceService(PersistenceService persistenceService)
	{
		this.persistenceService = persistenceService;
	}

	@Required
	public void setMultiCsvSerialisationService(MultiCsvSerializationService multiCsvSerialisationService)
	{
		this.multiCsvSerialisationService = multiCsvSerialisationService;
	}

	@Required
	public void setDefaultValuesService(DefaultValuesService defaultValuesService)
	{
		this.defaultValuesService = defaultValuesService;
	}

	/**
	 * Holder for an owner and its related ids grouped by attribute name; the map reference is
	 * stored as given.
	 */
	public static class ManyToManyRelationDescription
	{
		private final HybrisId ownerId;
		private final Map<String, Collection<HybrisId>> relations;

		public ManyToManyRelationDescription(HybrisId ownerId, Map<String, Collection<HybrisId>> relations)
		{
			this.ownerId = ownerId;
			this.relations = relations;
		}


		/**
		 * @return the ownerId
		 */
		public HybrisId getOwnerId()
		{
			return ownerId;
		}


		/**
		 * @return the relations
		 */
		public Map<String, Collection<HybrisId>> getRelations()
		{
			return relations;
		}
	}



	/**
	 * Same kind of holder for plain value collections keyed by attribute name; the map reference
	 * is stored as given.
	 */
	public static class PureCollectionDescription
	{
		private final HybrisId ownerId;
		private final Map<String, Collection<? extends Serializable>> collections;

		public PureCollectionDescription(HybrisId ownerId, Map<String, Collection<? extends Serializable>> collections)
		{
			this.ownerId = ownerId;
			this.collections = collections;
		}

		/**
		 * @return the ownerId
		 */
		public HybrisId getOwnerId()
		{
			return ownerId;
		}

		/**
		 * @return the collections
		 */
		public Map<String, Collection<? extends Serializable>> getCollections()
		{
			return collections;
		}
	}



	public void setTypeSystem(TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	public void setConversionService(ConversionService conversionService)
	{
		this.conversionService = conversionService;
	}

	@Required
	public void setKeyCreator(ImportKeyCreator keyCreator)
	{
		this.keyCreator = keyCreator;
	}

	@Required
	public void setTenantContext(TenantContextService tenantContext)
	{
		this.tenantContext = tenantContext;
	}

	@Required
	public void setTransactionManager(PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}

	@Required
	public void setImportBatchSize(long importBatchSize)
	{
		this.importBatchSize = importBatchSize;
	}

	@Required
	public void setCacheSyncMode(ImportCacheSynchMode cacheSyncMode)
	{
		this.cacheSyncMode = cacheSyncMode;
	}

	@Required
	public void setPersistenceConfiguration(PersistenceConfiguration persistenceConfiguration)
	{
		this.persistenceConfiguration = persistenceConfiguration;
	}

	@Required
	public void setCacheController(final CacheController cacheController)
	{
		this.cacheController = cacheController;
	}

	public void setCacheEnabled(final boolean cacheEnabled)
	{
		this.cacheEnabled = cacheEnabled;
	}
}
