/*
 * Immutable paging and cache settings for a query, made by a builder that derives the pageable
 * flag and normalises an open max.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.query.QueryBuilder;

public class QueryProperties
{
	private final int offset;
	private final int max;
	private final boolean pageable;
	private final QueryBuilder.CacheMode cacheMode;

	private QueryProperties(final int offset, final int max, final boolean pageable, final QueryBuilder.CacheMode cacheMode)
	{
		this.offset = offset;
		this.max = max;
		this.pageable = pageable;
		this.cacheMode = cacheMode;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getMax()
	{
		return max;
	}

	public boolean isMaxInfinity()
	{
		// True only for unpaged settings: once an offset is set, build replaces -1 with a finite
		// max.
		return max == -1;
	}

	public boolean isPageable()
	{
		return pageable;
	}

	public QueryBuilder.CacheMode getCacheMode()
	{
		return cacheMode;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static QueryProperties absent()
	{
		return builder().build();
	}

	public static class Builder
	{
		private int offset = 0;
		private int max = -1;
		private QueryBuilder.CacheMode cacheMode = QueryBuilder.CacheMode.BYPASS;

		public Builder setOffset(final int offset)
		{
			this.offset = offset;
			return this;
		}

		public Builder setMax(final int max)
		{
			this.max = max;
			return this;
		}

		public Builder setCacheMode(final QueryBuilder.CacheMode cacheMode)
		{
			this.cacheMode = cacheMode;
			return this;
		}

		public QueryProperties build()
		{
			boolean pageable = false;
			int newMax = max;
			// Examples: offset 0 with max -1 stays unpaged with max -1; offset 20 with max -1
			// becomes pageable with max 2147483627, so offset plus max is exactly
			// Integer.MAX_VALUE and does not overflow; offset 0 with max 10 is pageable with max
			// 10.
			if (offset > 0 || max > 0)
			{
				pageable = true;
				if (max < 0)
				{
					newMax = Integer.MAX_VALUE - offset;
				}
			}
			return new QueryProperties(offset, newMax, pageable, cacheMode);
		}
	}
}
