package com.calvitro.kernel.persistence;

import com.calvitro.kernel.persistence.criteria.Query;

/**
 * Combines CrudPersistenceEngine and Searchable, and adds a lookup of join codes matching a Query.
 */
public interface SearchablePersistenceEngine extends CrudPersistenceEngine, Searchable
{
	/**
	 * Return a iterable over persisted join relation instances.
	 * Since a join reference might be persisted on more than one place,
	 * all join code are collected and filtered to ensure there is no duplicated
	 * codes.
	 * @param condition
	 * @return the join codes
	 */
	Iterable<String> getJoinCodes(Query condition);
}
