package com.calvitro.kernel.regioncache;

import com.calvitro.kernel.regioncache.key.CacheKey;

import java.io.Serializable;

/**
 * Loads the value of a key the cache does not hold.
 */
public interface CacheValueLoader<V extends Serializable>
{
	/**
	 * @return the value, or null when there is none (null is not cached)
	 */
	V load(CacheKey key) throws CacheValueLoadException;
}
