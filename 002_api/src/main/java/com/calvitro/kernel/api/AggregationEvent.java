/*
 * Spring application event naming an aggregation and the tenant it belongs to.
 */
package com.calvitro.kernel.api;

import org.springframework.context.ApplicationEvent;

public class AggregationEvent extends ApplicationEvent
{
	private static final long serialVersionUID = 1L;
	private final String aggregationName;
	private final String tenantId;

	public AggregationEvent(String tenantId, String aggregationName)
	{
		// The aggregation name also serves as the event source, so it must not be null, because
		// ApplicationEvent rejects a null source.
		super(aggregationName);
		this.aggregationName = aggregationName;
		this.tenantId = tenantId;
	}

	public String getAggregationName()
	{
		return aggregationName;
	}

	public String getTenantId()
	{
		return tenantId;
	}
}
