/*
 * Wraps a HybrisId so it can serve as a region cache key. Hash code and equality delegate entirely
 * to the wrapped id, so keys built from equal ids address the same cache entry. Every key reports
 * a serializable value type.
 */
package com.calvitro.kernel.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.regioncache.key.CacheKey;
import com.calvitro.kernel.regioncache.key.CacheUnitValueType;

public class HybrisIdCacheKey implements CacheKey
{
	private static final long serialVersionUID = -5994549765199457186L;

	private final HybrisId hybrisId;

	public HybrisIdCacheKey(final HybrisId hybrisId)
	{
		this.hybrisId = hybrisId;
	}

	public CacheUnitValueType getCacheValueType()
	{
		return CacheUnitValueType.SERIALIZABLE;
	}

	public Object getTypeCode()
	{
		return hybrisId.getTypeCode();
	}

	public String getTenantId()
	{
		return hybrisId.getTenant();
	}

	public HybrisId getHybrisId()
	{
		return hybrisId;
	}

	@Override
	public int hashCode()
	{
		return hybrisId.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		// Only another HybrisIdCacheKey can be equal. A bare HybrisId or null yields false.
		if (obj instanceof HybrisIdCacheKey)
		{
			return hybrisId.equals(((HybrisIdCacheKey) obj).hybrisId);
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "CaheKey:" + hybrisId;
	}
}
