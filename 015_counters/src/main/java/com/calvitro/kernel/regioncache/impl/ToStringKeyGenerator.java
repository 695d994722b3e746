package com.calvitro.kernel.regioncache.impl;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Join;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.regioncache.QueryCacheKeyGenerator;
import com.calvitro.kernel.regioncache.key.QueryCacheKey;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keys a query by the text of its criteria (toString), which holds the type code, tenant,
 * restrictions, order, limit and joins, and by the page number and size when there is a page. The
 * query's type and its joined types are the dependent types.
 */
public class ToStringKeyGenerator implements QueryCacheKeyGenerator
{
	private final boolean hashed;

	/**
	 * @param hashed whether the key holds the SHA-1 digest of the criteria text rather than the
	 *           text itself, to keep keys short
	 */
	public ToStringKeyGenerator(final boolean hashed)
	{
		this.hashed = hashed;
	}

	@Override
	public QueryCacheKey generate(final Criteria criteria)
	{
		return generate(criteria, null);
	}

	@Override
	public QueryCacheKey generate(final Criteria criteria, final Pageable pageInfo)
	{
		final String text = pageInfo == null ? criteria.toString()
				: criteria + " page " + pageInfo.getPageNumber() + " size " + pageInfo.getPageSize();
		final String key = hashed ? Hashing.sha1().hashString(text, Charsets.UTF_8).toString() : text;

		final Set<String> dependentTypes = new LinkedHashSet<String>();
		dependentTypes.add(criteria.getTypeCode());
		for (final Join join : criteria.getJoins())
		{
			dependentTypes.add(join.getTypeCode());
		}
		return new QueryCacheKey(key, criteria.getTenant(), criteria.getTypeCode(),
				dependentTypes.toArray(new String[dependentTypes.size()]));
	}
}
