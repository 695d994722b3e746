/*
 * Mutable definition, filled through setters, that names aggregation POJOs by package to scan or
 * by explicit class.
 */
package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.AggregationGroupDefinition;

import java.util.List;

/**
 * Bean to define aggregation group either by package path or by class.
 */
public class AggregationGroupBean implements AggregationGroupDefinition {

	/**
	 * Either list may stay null; AggregationPojoScanner skips a null list instead of failing.
	 */
	private List<String> aggregationPackages;
	private List<Class<?>> aggregationClasses;

	@Override
	public List<String> getAggregationPackages() {
		return aggregationPackages;
	}

	public void setAggregationPackages(final List<String> aggregationPackages) {
		this.aggregationPackages = aggregationPackages;
	}

	@Override
	public List<Class<?>> getAggregationClasses() {
		return aggregationClasses;
	}

	public void setAggregationClasses(final List<Class<?>> aggregationClasses) {
		this.aggregationClasses = aggregationClasses;
	}

}
