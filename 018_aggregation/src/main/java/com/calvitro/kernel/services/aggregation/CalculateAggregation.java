package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.LiveData;

import java.util.Map;

/**
 * Stores calculated aggregations defined by an {@link AggregationModel}.
 */
public interface CalculateAggregation extends LiveData {

    /**
     * Each map holds one calculated result, and pojo supplies the groups and aggregates that
     * define it.
     */
    void storeAggregations(final Iterable<Map<String, Object>> aggregates, final String typeCode,
                           final AggregationModel pojo);

}
