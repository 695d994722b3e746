/*
 * Collects cache keys of entities updated or deleted by an import and invalidates them through the
 * cache controller. In AFTER_IMPORT_CHUNK mode, keys of engines that support transactions are held
 * until the bound transaction completes. Other keys, or all keys when no transaction is bound, are
 * invalidated at once. In AFTER_IMPORT mode the whole cache is cleared on close instead. The
 * instance binds itself as a transaction resource keyed by itself, registers as a synchronization
 * at most once per transaction, and unbinds after completion or close; with the cache disabled, no
 * controller or mode NONE it does nothing.
 */
package com.calvitro.kernel.persistence.importing;

import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.impl.HybrisIdCacheKey;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.regioncache.key.CacheKey;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Hold the information of modified keys by the import process. Allows to synchronize with a transaction, so that keys
 * can be marked as dirty after being committed.
 */
@NotThreadSafe
public class ImportCacheSynchronizer implements TransactionSynchronization, Closeable
{
	private final ImportCacheSynchMode cacheSyncMode;
	private final PersistenceConfiguration persistenceConfiguration;
	private final CacheController cacheController;
	private final boolean cacheEnabled;
	/**
	 * Keys deferred until the bound transaction completes or the synchronizer is closed.
	 */
	private final List<CacheKey> transactionalKeys = new ArrayList<>();

	/**
	 * Create the synchronizer. It will keep the mode, and will try to synchronize itself with a transaction. Modified
	 * keys are processed by Cache controller which has to be configured.
	 *
	 * @param persistenceConfiguration
	 * 		the persistence configuration, used to find the engine of a type.
	 * @param cacheSyncMode
	 * 		the sync mode
	 * @param cacheController
	 * 		the cache controller.
	 * @param cacheEnabled
	 * 		whether the cache is enabled
	 */
	public ImportCacheSynchronizer(final PersistenceConfiguration persistenceConfiguration,
			final ImportCacheSynchMode cacheSyncMode, final CacheController cacheController, final boolean cacheEnabled)
	{
		this.cacheSyncMode = cacheSyncMode;
		this.persistenceConfiguration = persistenceConfiguration;
		this.cacheController = cacheController;
		this.cacheEnabled = cacheEnabled;
		// Binds at once if a transaction synchronization is already active; callers sync again
		// later inside transactions they start.
		syncWithTransaction();
	}


	public ImportCacheSynchMode getCacheSyncMode()
	{
		return cacheSyncMode;
	}

	/**
	 * Registers the records of an updated batch.
	 *
	 * @param records
	 * 		the batch records
	 */
	public void registerUpdates(final List<BatchUpdateInput> records)
	{
		// Only AFTER_IMPORT_CHUNK invalidates per batch; AFTER_IMPORT waits for close.
		if (isCacheSyncEnabled() && getCacheSyncMode() == ImportCacheSynchMode.AFTER_IMPORT_CHUNK)
		{
			List<CacheKey> keys = processModifiedKeys(records);
			// invalidate the modified keys
			if (keys.size() > 0)
			{
				cacheController.invalidateAll(keys);
			}
		}
	}

	private List<CacheKey> processModifiedKeys(final List<BatchUpdateInput> records)
	{
		final List<CacheKey> keys = new ArrayList<CacheKey>(records.size());
		if (cacheSyncMode != ImportCacheSynchMode.AFTER_IMPORT)
		{
			boolean isSync = isSynchronizedWithTransaction();
			for (BatchUpdateInput batchUpdateInput : records)
			{
				// CREATE records produce no key. Example: a bound batch with CREATE x, UPDATE y on
				// a transactional engine and DELETE z on a non-transactional one defers y, returns
				// z for immediate invalidation and ignores x.
				if (batchUpdateInput.getCrudEnum() == CrudEnum.UPDATE || batchUpdateInput.getCrudEnum() == CrudEnum.DELETE)
				{
					if (isSync)
					{
						// Throws IllegalArgumentException when the type code maps to no engine;
						// engines are looked up only while bound to a transaction.
						PersistenceEngine engine = getEngine(batchUpdateInput.getResultId().getTypeCode());
						if (engine.supports(EngineFeature.TRANSACTIONS))
						{
							transactionalKeys.add(new HybrisIdCacheKey(batchUpdateInput.getResultId()));
						}
						else
						{
							keys.add(new HybrisIdCacheKey(batchUpdateInput.getResultId()));
						}
					}
					else
					{
						keys.add(new HybrisIdCacheKey(batchUpdateInput.getResultId()));
					}
				}
			}

		}
		return keys;
	}

	public void syncWithTransaction()
	{
		if (isCacheSyncEnabled())
		{
			final Object pmResource = TransactionSynchronizationManager.getResource(this);
			// The resource check keeps one registration per transaction; the active check is
			// needed because Spring refuses to register a synchronization when synchronization is
			// not active.
			if (pmResource == null && TransactionSynchronizationManager.isSynchronizationActive())
			{
				TransactionSynchronizationManager.bindResource(this, this);
				TransactionSynchronizationManager.registerSynchronization(this);
			}
		}
	}

	private PersistenceEngine getEngine(final String typeCode)
	{
		PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode(typeCode);
		if (engine == null)
		{
			throw new IllegalArgumentException("typeCode " + typeCode + " could not be mapped to persistence engine");
		}
		return engine;
	}

	private boolean isSynchronizedWithTransaction()
	{
		return isCacheSyncEnabled() && null != TransactionSynchronizationManager.getResource(this)
				&& TransactionSynchronizationManager.isSynchronizationActive();
	}

	private boolean isCacheSyncEnabled()
	{
		return cacheEnabled && cacheController != null && cacheSyncMode != ImportCacheSynchMode.NONE;
	}


	/**
	 * Among the synchronization callbacks only afterCompletion acts; this one and the others below
	 * it are empty.
	 */
	@Override
	public void suspend()
	{
	}


	@Override
	public void resume()
	{
	}


	@Override
	public void flush()
	{
	}


	@Override
	public void beforeCommit(final boolean readOnly)
	{
	}


	@Override
	public void beforeCompletion()
	{
	}


	@Override
	public void afterCommit()
	{
	}

	/**
	 * Runs on commit and rollback alike, invalidating deferred keys either way, then unbinds so a
	 * later transaction can register the instance again.
	 */
	@Override
	public void afterCompletion(final int status)
	{
		flushUpdates();
		unbind();
	}


	/**
	 * Invalidates deferred keys even if the bound transaction has not completed yet.
	 */
	@Override
	public void close()
	{
		flushUpdates();
		if (isCacheSyncEnabled() && cacheSyncMode == ImportCacheSynchMode.AFTER_IMPORT)
		{
			cacheController.clearCache();
		}
		unbind();
	}

	private void flushUpdates()
	{
		if (isCacheSyncEnabled() && transactionalKeys.size() > 0)
		{
			cacheController.invalidateAll(transactionalKeys);
			transactionalKeys.clear();
		}
	}

	private void unbind()
	{
		// Guarded because Spring throws when unbinding a key that has no bound resource.
		if (TransactionSynchronizationManager.hasResource(this))
		{
			TransactionSynchronizationManager.unbindResource(this);
		}
	}
}
