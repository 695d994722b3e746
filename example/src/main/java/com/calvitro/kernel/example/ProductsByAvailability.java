package com.calvitro.kernel.example;

import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.annotations.Aggregate;
import com.calvitro.kernel.api.annotations.AggregationPojo;
import com.calvitro.kernel.api.annotations.Grouped;

/**
 * The example's aggregate: the products of each availability, how many, and their total and average quantity. Kept
 * in MongoDB, live on every change of a product, and recalculated from SQL on request
 * (META-INF/example-aggregation-spring.xml).
 */
@AggregationPojo(typeCode = "Product", live = true)
public class ProductsByAvailability
{
	@Grouped(priority = 1, attribute = "availability")
	private Availability availability;

	@Aggregate(operator = AggregateOperator.COUNT, attribute = "id")
	private Long count;

	@Aggregate(operator = AggregateOperator.SUM, attribute = "quantity")
	private Long totalQuantity;

	@Aggregate(operator = AggregateOperator.AVG, attribute = "quantity")
	private Double averageQuantity;

	public Availability getAvailability()
	{
		return availability;
	}

	public void setAvailability(final Availability availability)
	{
		this.availability = availability;
	}

	public Long getCount()
	{
		return count;
	}

	public void setCount(final Long count)
	{
		this.count = count;
	}

	public Long getTotalQuantity()
	{
		return totalQuantity;
	}

	public void setTotalQuantity(final Long totalQuantity)
	{
		this.totalQuantity = totalQuantity;
	}

	public Double getAverageQuantity()
	{
		return averageQuantity;
	}

	public void setAverageQuantity(final Double averageQuantity)
	{
		this.averageQuantity = averageQuantity;
	}

	@Override
	public String toString()
	{
		return availability + ": " + count + " products, quantity " + totalQuantity + " in all, " + averageQuantity + " on average";
	}
}
