package com.calvitro.kernel.regioncache;

import com.calvitro.kernel.regioncache.key.CacheKey;

import java.io.Serializable;
import java.util.Collection;

/**
 * The region cache: values held per key until the key is invalidated, the cache is cleared or the
 * value's time to live runs out. A time to live of 0 or less means no expiry.
 */
public interface CacheController
{
	/**
	 * The value cached for the key; on a miss the loader's value, which is cached without expiry
	 * unless it is null.
	 */
	<V extends Serializable> V getWithLoader(CacheKey key, CacheValueLoader<V> loader);

	/**
	 * As {@link #getWithLoader(CacheKey, CacheValueLoader)}, a loaded value living ttlMs
	 * milliseconds.
	 */
	<V extends Serializable> V getWithLoader(CacheKey key, CacheValueLoader<V> loader, long ttlMs);

	void put(CacheKey key, Serializable value, long ttlMs);

	void invalidate(CacheKey key);

	void invalidateAll(Collection<? extends CacheKey> keys);

	void clearCache();
}
