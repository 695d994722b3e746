package com.calvitro.kernel.regioncache.key;

/**
 * How the value of a cache key is held.
 */
public enum CacheUnitValueType
{
	SERIALIZABLE
}
