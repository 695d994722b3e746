package com.calvitro.kernel.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * The LiveData service lets clients store and update aggregation data. This information will always be available in the frontend for analysis background processes.
 *
 */
public interface LiveData {

    /**
     * Increments the current value position for the given aggregation if the value is available, decrements it if the value is negative.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param value
     *            Value to be added. Can be negative for subtraction operations.
     * @param groupKeys
     *            Optional group keys, to support nested aggregations. If left empty, the value will increment the top-level entry.
     */
    void increment(String tenantId, String aggregationName, Number value, String... groupKeys);

    /**
     * Updates the current value position for the given aggregation if the given value is smaller than the current value.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param value
     *            Value to be compared with the current value.
     * @param groupKeys
     *            Optional group keys, to support nested aggregations. If left empty, the value will increment the top-level entry.
     */
    void minimum(String tenantId, String aggregationName, Number value, String... groupKeys);

    /**
     * Updates the current value position for the given aggregation if the given value is larger than the current value.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param value
     *            Value to be compared with the current value.
     * @param groupKeys
     *            Optional group keys, to support nested aggregations. If left empty, the value will increment the top-level entry.
     */
    void maximum(String tenantId, String aggregationName, Number value, String... groupKeys);

    /**
     * Updates the current value position for the given aggregation. The current average value is calculated using the sum of all stored values mulitplied by their respective
     * weights.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param value
     *            Value to be added to the average calculation.
     * @param weight
     *            Optional weight value. If left empty, the value will be weighted with "1".
     * @param groupKeys
     *            Optional group keys, to support nested aggregations. If left empty, the value will increment the top-level entry.
     */
    void average(String tenantId, String aggregationName, Number value, Number weight, String... groupKeys);

    /**
     * Adds a value to the distinct set of the current value position for the given aggregation.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param value
     *            Value to be added to the set.
     * @param groupKeys
     *            Optional group keys, to support nested aggregations. If left empty, the value will increment the top-level entry.
     */
    void addDistinct(String tenantId, String aggregationName, Serializable value, String... groupKeys);

    /**
     * Removes a value from the current value position for the given aggregation.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param value
     *            Value to be removed from the set.
     * @param groupKeys
     *            Optional group keys, to support nested aggregations. If left empty, the value will increment the top-level entry.
     */
    void removeDistinct(String tenantId, String aggregationName, Serializable value, String... groupKeys);

    /**
     * Returns the current values for the given aggregations for the given tenant.
     *
     * @param tenantId
     *            The tenant for which the data should be returned.
     * @param aggregationNames
     *            The names of the aggregations to be returned.
     * @return A collection of {@link LiveDataDTO} for each aggregation within the given tenant.
     */
    Collection<LiveDataDTO> getLiveData(String tenantId, String... aggregationNames);

    /**
     * Returns the current values for all filtered aggregations for the given tenant.
     *
     * @param tenantId
     *            The tenant for which the data should be returned.
     * @param criteria
     *            Filters used to match aggregations by key, value and last change.
     * @return A collection of {@link LiveDataDTO} for each filtered aggregation within the given tenant.
     */
    Collection<LiveDataDTO> getLiveData(String tenantId, Criteria criteria);

    /**
     * Resets all data points for the given aggregations. The definition of the aggregation itself will not be deleted.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationNames
     *            The names of the aggregations. The given aggregation(s) need to be unique within the given tenant.
     */
    void clearLiveData(String tenantId, String... aggregationNames);

    /**
     * Completely deletes all data and definitions of the persisted aggregations for a given tenant.
     *
     * @param tenantId
     *            The tenant for which all aggregations should be deleted.
     */
    void dropLiveData(String tenantId);

    /**
     * Initializes all configured persistent aggregations for the given tenants.
     *
     * @param tenantIds
     *            The tenants for which the configured aggregations should be initialized.
     */
    void initLiveData(Collection<String> tenantIds);

    /**
     * Saves global key/value-value pairs to the internal store of the live data service. This information allows ad hoc tracking of information.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param keyValues
     *            A map of key-value-pairs to be set.
     */
    void setKeyValues(String tenantId, String aggregationName, Map<String, Object> keyValues);

    /**
     * Returns a map of values for the given keys.
     *
     * @param tenantId
     *            The tenant for which the operation should be performed.
     * @param aggregationName
     *            The name of the aggregation. Is unique within the given tenant.
     * @param keys
     *            Collection of keys which should be retrieved.
     * @return A map of key-value-pairs containing those keys which currently exists in the LiveData service.
     */
    Map<String, Object> getKeyValues(String tenantId, String aggregationName, Collection<String> keys);
}
