package com.calvitro.kernel.api;

import java.util.List;

/**
 * A page of query results, see {@link Pageable}.
 *
 * @param <T>
 *           type of the results
 */
public interface Page<T>
{
	/**
	 * @return the results of this page
	 */
	List<T> getContent();
}
