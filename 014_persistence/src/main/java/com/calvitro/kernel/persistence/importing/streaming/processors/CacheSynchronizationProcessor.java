/*
 * Invalidates region-cache entries for imported records, using a HybrisIdCacheKey built from each
 * payload's ID value. The synchronization mode is read from the import context on every call, with
 * null treated as NONE, so open must run before process or close. The batch path either
 * invalidates every entity straight away (AFTER_IMPORT_CHUNK) or hands each entity to the
 * single-record path. That path invalidates at once for AFTER_EACH_RECORD, or collects keys in a
 * shared buffer for AFTER_IMPORT, which close then invalidates in a single call. Entities always
 * pass through unchanged, and flush has nothing to add.
 */
package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.impl.HybrisIdCacheKey;
import com.calvitro.kernel.persistence.importing.ImportCacheSynchMode;
import com.calvitro.kernel.persistence.importing.streaming.BatchProcessor;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.regioncache.key.CacheKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

/**
 * Invalidates cache entries of imported objects according to the import cache synchronization mode.
 */
public class CacheSynchronizationProcessor implements BatchProcessor<Map<String, Object>>, StreamingProcessor
{
	private ImportContext importContext;
	private CacheController cacheController;
	private boolean cacheEnabled;
	/**
	 * Keys gathered in AFTER_IMPORT mode, kept across all batches between open and close; only
	 * close and open empty it.
	 */
	private final List<CacheKey> keysBuffer = new ArrayList<>();

	@Override
	public Iterable<ImportEntity<Map<String, Object>>> process(final Iterable<ImportEntity<Map<String, Object>>> input)
	{
		// When the cache is disabled or the mode is NONE, nothing is invalidated and the input is
		// returned as it came.
		if (isCacheEnabled() && getImportCacheSynchMode() != ImportCacheSynchMode.NONE)
		{
			// Chunk mode invalidates every entity that has an id, whatever its operation. The
			// other modes go through the single-record path, which handles only updates and deletes.
			if (getImportCacheSynchMode() == ImportCacheSynchMode.AFTER_IMPORT_CHUNK)
			{
				for (ImportEntity<Map<String, Object>> entity : input)
				{
					final CacheKey cacheKey = getObjectId(entity.getPayload());
					if (cacheKey != null)
					{
						cacheController.invalidate(cacheKey);
					}
				}
			}
			else
			{
				for (ImportEntity<Map<String, Object>> entity : input)
				{
					this.process(entity);
				}
			}

		}
		// The same iterable is returned without filtering, so later processors see every entity.
		return input;
	}

	public ImportEntity<Map<String, Object>> process(final ImportEntity<Map<String, Object>> input)
	{
		if (isCacheEnabled())
		{
			// The controller is checked only when the cache is enabled, so a disabled processor
			// can run without one.
			Preconditions.checkState(cacheController != null, "Cannot perform synchronization, cache controller is not set");
			// Only updates and deletes can leave stale cache entries, so creates and other operations pass
			// through untouched.
			if (input.getOperation() != CrudEnum.UPDATE && input.getOperation() != CrudEnum.DELETE)
			{
				return input;
			}
			final CacheKey objectId = getObjectId(input.getPayload());
			if (objectId != null)
			{
				if (getImportCacheSynchMode() == ImportCacheSynchMode.AFTER_EACH_RECORD)
				{
					cacheController.invalidate(objectId);
				}
				else if (getImportCacheSynchMode() == ImportCacheSynchMode.AFTER_IMPORT)
				{
					addToKeysBuffer(objectId);
				}
				else if (getImportCacheSynchMode() != ImportCacheSynchMode.NONE) //None is ignored
				{
					// A mode other than the three listed, such as AFTER_IMPORT_CHUNK when this
					// method is called directly instead of through the batch path, ends the run
					// here.
					throw new IllegalStateException("Unsupported import cache synchronization mode " + getImportCacheSynchMode());
				}
			}
		}
		return input;
	}

	@Override
	public void open(final ImportContext importContext)
	{
		Preconditions.checkArgument(importContext != null, "ImportContext is required by processor");
		this.importContext = importContext;
		// Clearing on open drops any keys left over from an earlier run of the same instance.
		clearKeysBuffer();
	}

	@Override
	public Collection<ImportEntity<Map<String, Object>>> flush()
	{
		//Nothing to return
		return null;
	}

	@Override
	public void close(final Throwable error)
	{
		// The error argument is not consulted, so buffered keys are invalidated whether or not the
		// import failed.
		if (!CollectionUtils.isEmpty(getKeysBuffer()) && isCacheEnabled() && getImportCacheSynchMode() == ImportCacheSynchMode.AFTER_IMPORT)
		{
			final List<CacheKey> keys = getKeysBuffer();
			cacheController.invalidateAll(keys);
		}
		// The buffer is emptied in every mode, even when no invalidation took place.
		clearKeysBuffer();
	}


	private boolean isCacheEnabled()
	{
		return cacheEnabled;
	}

	private ImportCacheSynchMode getImportCacheSynchMode()
	{
		// A context without a mode behaves as NONE, so no entries are invalidated.
		final ImportCacheSynchMode mode = importContext.getImportCacheSynchMode();
		return mode != null ? mode : ImportCacheSynchMode.NONE;
	}

	private CacheKey getObjectId(Map<String, Object> obj)
	{
		// An absent ID gives a null key and the entity is skipped; an ID of any type other than
		// HybrisId stops processing with an IllegalStateException.
		final Object objId = obj.get(ManagedObject.ID.name());
		if (objId != null && !(objId instanceof HybrisId))
		{
			throw new IllegalStateException("Object ID is not of HybrisId type");
		}
		return objId != null ? convertToCacheKey((HybrisId) objId) : null;
	}

	private void clearKeysBuffer()
	{
		keysBuffer.clear();
	}

	private void addToKeysBuffer(final CacheKey objectId)
	{
		if (objectId != null)
		{
			keysBuffer.add(objectId);
		}
	}

	private List<CacheKey> getKeysBuffer()
	{
		return keysBuffer;
	}

	private CacheKey convertToCacheKey(final HybrisId hybrisId)
	{
		//Using HybrisIdCacheKey
		return new HybrisIdCacheKey(hybrisId);
	}

	public void setCacheController(final CacheController cacheController)
	{
		this.cacheController = cacheController;
	}

	public void setCacheEnabled(final boolean cacheEnabled)
	{
		this.cacheEnabled = cacheEnabled;
	}
}
