/*
 * Stand-in for com.calvitro.commons.monitoring.collector.Metric of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.monitoring.collector;

/**
 * A counted measure.
 */
public interface Metric
{
	long getValue();

	void increment();
}
