package com.calvitro.kernel.regioncache.key;

import java.io.Serializable;

/**
 * Key of a region cache entry; implementations define equals and hashCode.
 */
public interface CacheKey extends Serializable
{
	CacheUnitValueType getCacheValueType();

	Object getTypeCode();

	String getTenantId();
}
