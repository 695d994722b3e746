/*
 * Describes a group of aggregations both by package names and by explicit classes.
 */
package com.calvitro.kernel.api;

import java.util.List;

public interface AggregationGroupDefinition
{

	List<String> getAggregationPackages();

	List<Class<?>> getAggregationClasses();

}
