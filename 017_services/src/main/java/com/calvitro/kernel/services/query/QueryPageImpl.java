/*
 * Holds one page of query results and computes the total count only when it is first asked for.
 * The one-argument constructor treats the whole list as page 0, with a page size equal to the list
 * length and a known total. The four-argument constructor takes a page request, or defaults to the
 * same single page when given null. It leaves the total unknown until getTotalElements or
 * getTotalPages asks the persistence service to count the stored criteria, after which the count
 * is cached.
 */
package com.calvitro.kernel.services.query;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Page;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.regioncache.PageRequest;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class QueryPageImpl<T> implements Page<T>
{
	private final List<T> results;
	private final Pageable pageInfo;
	/**
	 * -1 means not yet counted; any negative value triggers a count.
	 */
	private long totalElements = -1;
	private final PersistenceService persistenceService;
	private final Criteria query;

	/**
	 * Simple constructor
	 */
	public QueryPageImpl(final List<T> results)
	{
		this.results = results;
		// A null list gives page size 0 and a total of 0.
		this.pageInfo = new PageRequest(0, (results == null ? 0 : results.size()));
		this.totalElements = (results == null ? 0 : results.size());
		this.persistenceService = null;
		this.query = null;
	}

	public QueryPageImpl(final List<T> results, final Pageable pageInfo, final PersistenceService persistenceService, final Criteria query)
	{
		this.results = results;
		this.pageInfo = (null == pageInfo ? new PageRequest(0, (results == null ? 0 : results.size())) : pageInfo);
		this.totalElements = -1;
		this.persistenceService = persistenceService;
		this.query = query;
	}

	@Override
	public List<T> getContent()
	{
		return results;
	}

	public int getNumber()
	{
		return this.pageInfo.getPageNumber();
	}

	public int getNumberOfElements()
	{
		return this.results == null ? 0 : this.results.size();
	}

	public int getSize()
	{
		return this.pageInfo.getPageSize();
	}

	public long getTotalElements()
	{
		// Only reached with the four-argument constructor, because the one-argument constructor
		// always sets a total of zero or more. The persistence service and query it needs are null
		// only in that simple case.
		if (this.totalElements < 0)
		{
			this.totalElements = fetchTotalElements();
		}

		return this.totalElements;
	}

	public int getTotalPages()
	{
		if (this.totalElements < 0)
		{
			this.totalElements = fetchTotalElements();
		}

		// a page size of zero yields no pages
		if (getSize() == 0)
		{
			return 0;
		}

		// Ceiling division of total by page size. A total of 25 with size 10 gives 2 + 1 = 3; a
		// total of 20 gives exactly 2.
		return (int) (this.totalElements / getSize()) + (this.totalElements % getSize() > 0 ? 1 : 0);
	}

	private long fetchTotalElements()
	{
		return this.persistenceService.getCount(this.query);
	}

}
