/*
 * Describes per-region aggregates over Sale objects for the aggregation service: one grouping
 * field and three computed fields, all filled through the setters.
 */
package com.calvitro.kernel.services.aggregation.jdbc.test;

import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.annotations.Aggregate;
import com.calvitro.kernel.api.annotations.AggregationPojo;
import com.calvitro.kernel.api.annotations.Grouped;

/**
 * The sales of each region: how many, their total amount and their average amount.
 */
@AggregationPojo(typeCode = "Sale")
public class SalesByRegion
{
	/**
	 * This is the only grouping key, so each distinct region yields one instance.
	 */
	@Grouped(priority = 1, attribute = "region")
	private String region;

	@Aggregate(operator = AggregateOperator.COUNT, attribute = "id")
	private Long count;

	@Aggregate(operator = AggregateOperator.SUM, attribute = "amount")
	private Long total;

	/**
	 * Sum and average both read amount; in the test's north group, 10 and 15 give a total of 25
	 * and an average of 12.5, a fraction that a Long could not hold.
	 */
	@Aggregate(operator = AggregateOperator.AVG, attribute = "amount")
	private Double average;

	public String getRegion()
	{
		return region;
	}

	public void setRegion(final String region)
	{
		this.region = region;
	}

	public Long getCount()
	{
		return count;
	}

	public void setCount(final Long count)
	{
		this.count = count;
	}

	public Long getTotal()
	{
		return total;
	}

	public void setTotal(final Long total)
	{
		this.total = total;
	}

	public Double getAverage()
	{
		return average;
	}

	public void setAverage(final Double average)
	{
		this.average = average;
	}
}
