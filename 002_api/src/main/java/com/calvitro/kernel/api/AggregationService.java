/*
 * Entry points for aggregates, each keyed by the aggregate class: fetching one or many, clearing
 * them, building criteria queries over them, and requesting recalculation, whose availability
 * isRecalculationEnabled reports.
 */
package com.calvitro.kernel.api;

import java.util.Collection;

/**
 * Service for reading, clearing, querying and recalculating aggregates.
 */
public interface AggregationService
{

	<POJO> Collection<POJO> getAggregates(Class<POJO> pojoClass, Object... args);

	<POJO> POJO getAggregate(Class<POJO> pojoClass, Object... args);

	<POJO> void clearAggregates(final Class<POJO> jaxbClass, final Object... args);

	<POJO> CriteriaQuery<POJO> createCriteriaQuery(final Class<POJO> resultClass);

	void recalculateAggregation(Class<?> aggregationClass);

	boolean isRecalculationEnabled();

}
