package com.calvitro.kernel.regioncache;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.regioncache.key.QueryCacheKey;

/**
 * Makes the cache key of a query: equal criteria (and pages) give equal keys.
 */
public interface QueryCacheKeyGenerator
{
	QueryCacheKey generate(Criteria criteria);

	QueryCacheKey generate(Criteria criteria, Pageable pageInfo);
}
