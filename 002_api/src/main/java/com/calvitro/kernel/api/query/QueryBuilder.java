/*
 * Fluent contract for a read query: each setting returns the builder so calls chain, and
 * resultList, first or count then run it.
 */
package com.calvitro.kernel.api.query;

import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.OrderBy;

/**
 * Base interface for query creation and execution.
 * 
 * 
 */
public interface QueryBuilder<T>
{

	/**
	 * Values passed to cacheMode to choose how the query treats cached results.
	 */
	static enum CacheMode
	{
		BYPASS,
		REFRESH,
		USE
	}

	// generic

	QueryBuilder<T> cacheMode(CacheMode mode);

	// specific
	QueryBuilder<T> where(ChainExpression expression);

	QueryBuilder<T> order(String... name);

	QueryBuilder<T> order(Iterable<OrderBy> attributes);

	<MANAGED extends ManagedObject, ATTRIBUTE> QueryBuilder<T> order(AttributeType<MANAGED, ATTRIBUTE>... attributes);

	QueryBuilder<T> withSubTypes(boolean fetchSubtypes);

	/**
	 * setOffset and setMax together page the results, skipping rows and then capping how many come
	 * back.
	 */
	QueryBuilder<T> setOffset(int i);

	QueryBuilder<T> setMax(int max);

	Iterable<T> resultList();

	T first();

	long count();
}
