/*
 * Requests recalculation of aggregations by publishing an AggregationRecalculationEvent on the
 * Spring application context, either across tenants or for one tenant, for the given class names.
 * Both entry points share one gate, checked by isAggregationRecalculationEnabled. The injected
 * context is the only state, and Spring must set it through setApplicationContext before either
 * method runs.
 */
package com.calvitro.kernel.initapp.facades;

import com.google.common.collect.Sets;
import com.calvitro.kernel.api.AggregationRecalculationEvent;
import com.calvitro.kernel.initapp.api.AggregationFacade;

import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Implementation of AggregationFacade.
 *
 */
public class DefaultAggregationFacade implements AggregationFacade, ApplicationContextAware
{
	private ApplicationContext applicationContext;

	@Override
	public void recalculateAggregations(final Set<String> classNames)
	{
		if (isAggregationRecalculationEnabled())
		{
			// Passes null as the tenant set, where the per-tenant call passes a one-element set.
			applicationContext.publishEvent(new AggregationRecalculationEvent(this, null, classNames));
		}
	}

	@Override
	public void recalculateAggregationsForTenant(final String tenant, final Set<String> classNames)
	{
		if (isAggregationRecalculationEnabled())
		{
			applicationContext.publishEvent(
					new AggregationRecalculationEvent(this, Sets.newHashSet(tenant), classNames));
		}
	}

	private boolean isAggregationRecalculationEnabled()
	{
		// recalculation events are not published when the JDBC aggregation service bean is present
		return !applicationContext.containsBean("jdbcAggregationService");
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}
}
