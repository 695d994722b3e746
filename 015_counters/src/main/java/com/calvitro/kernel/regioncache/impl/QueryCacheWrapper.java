package com.calvitro.kernel.regioncache.impl;

import java.io.Serializable;

/**
 * A query result as a cache may hold and hand back in place of the result itself.
 */
public class QueryCacheWrapper implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Serializable result;

	public QueryCacheWrapper(final Serializable result)
	{
		this.result = result;
	}

	public Object unwrap()
	{
		return result;
	}
}
