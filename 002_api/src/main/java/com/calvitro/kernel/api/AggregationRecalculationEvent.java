/*
 * Distributable event that requests aggregation recalculation for a set of tenants and a set of
 * aggregation class names.
 */
package com.calvitro.kernel.api;

import java.util.Set;

public class AggregationRecalculationEvent extends DistributedApplicationEvent
{
	private static final long serialVersionUID = 6823860764736107456L;
	/**
	 * Both sets are stored as passed in, without copying, so later changes to the caller's sets
	 * show through the getters.
	 */
	private final Set<String> tenants;
	private final Set<String> classNameSet;

	/**
	 * The aggregation classes to recalculate are identified by their class names.
	 */
	public AggregationRecalculationEvent(final Object source, final Set<String> tenants, final Set<String> classNameSet)
	{
		super(source);
		this.tenants = tenants;
		this.classNameSet = classNameSet;
	}

	public Set<String> getTenants()
	{
		return tenants;
	}

	public Set<String> getClassNameSet()
	{
		return classNameSet;
	}
}
