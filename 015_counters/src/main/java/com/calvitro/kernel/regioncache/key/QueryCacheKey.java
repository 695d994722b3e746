package com.calvitro.kernel.regioncache.key;

import java.util.Arrays;

/**
 * Key of a cached query result. Equality comes from the query's key text and tenant; the dependent
 * types are the type codes whose changes make the result stale.
 */
public class QueryCacheKey implements CacheKey
{
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String tenantId;
	private final String typeCode;
	private final String[] dependentTypes;

	public QueryCacheKey(final String key, final String tenantId, final String typeCode, final String[] dependentTypes)
	{
		this.key = key;
		this.tenantId = tenantId;
		this.typeCode = typeCode;
		this.dependentTypes = dependentTypes;
	}

	@Override
	public CacheUnitValueType getCacheValueType()
	{
		return CacheUnitValueType.SERIALIZABLE;
	}

	@Override
	public Object getTypeCode()
	{
		return typeCode;
	}

	@Override
	public String getTenantId()
	{
		return tenantId;
	}

	public String[] getDependentTypes()
	{
		return dependentTypes;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { key, tenantId });
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof QueryCacheKey)
		{
			final QueryCacheKey other = (QueryCacheKey) obj;
			return key.equals(other.key) && (tenantId == null ? other.tenantId == null : tenantId.equals(other.tenantId));
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "QueryCacheKey:" + key;
	}
}
