/*
 * Holds a page number and size exactly as given, with no range checks; ToStringKeyGenerator
 * appends both to a query's cache key text.
 */
package com.calvitro.kernel.regioncache;

import com.calvitro.kernel.api.Pageable;

/**
 * A page by number and size.
 */
public class PageRequest implements Pageable
{
	private final int pageNumber;
	private final int pageSize;

	public PageRequest(final int pageNumber, final int pageSize)
	{
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	public int getPageNumber()
	{
		return pageNumber;
	}

	@Override
	public int getPageSize()
	{
		return pageSize;
	}
}
