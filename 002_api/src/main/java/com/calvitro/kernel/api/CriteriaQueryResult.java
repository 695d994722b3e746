package com.calvitro.kernel.api;

import com.calvitro.kernel.api.exceptions.AmbiguousIdentifierException;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;

import java.util.List;

/**
 * Interface with criteria query result returning methods.
 *
 * @param <T> Type of the result.
 */
public interface CriteriaQueryResult<T>
{
	List<T> resultList();

	Page<T> resultList(Pageable pageable);

	/**
	 * Unlike optionalUniqueResult, this also declares ManagedObjectNotFoundException.
	 */
	T uniqueResult() throws AmbiguousIdentifierException, ManagedObjectNotFoundException;

	T optionalUniqueResult() throws AmbiguousIdentifierException;
}
