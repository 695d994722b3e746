package com.calvitro.kernel.initapp.api;

import java.util.Set;

/**
 * API for recalculating aggregations over a given set of types.
 */
public interface AggregationFacade {

	/**
	 * Performs a recalculation of aggregations
	 *
	 * @param selectedTypes
	 *           the types whose aggregations should be recalculated
	 */
	void recalculateAggregations(Set<String> selectedTypes);

	/**
	 * Performs a recalculation of aggregations for a single tenant
	 *
	 * @param tenant
	 *           the tenant to recalculate aggregations for
	 * @param selectedTypes
	 *           the types whose aggregations should be recalculated
	 */
	void recalculateAggregationsForTenant(String tenant, Set<String> selectedTypes);

}
