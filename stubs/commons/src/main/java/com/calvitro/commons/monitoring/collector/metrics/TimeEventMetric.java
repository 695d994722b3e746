/*
 * Stand-in for com.calvitro.commons.monitoring.collector.metrics.TimeEventMetric of the maker's
 * commons library (not available).
 */
package com.calvitro.commons.monitoring.collector.metrics;

import com.calvitro.commons.monitoring.collector.Metric;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Counts the events of the last period: the value is the number of increments made within the
 * last periodMs milliseconds.
 */
public class TimeEventMetric implements Metric
{
	private final long periodMs;
	private final Deque<Long> eventTimes = new ArrayDeque<Long>();

	/**
	 * @param name the metric's name; nothing here reads it
	 */
	public TimeEventMetric(final String name, final long periodMs)
	{
		this.periodMs = periodMs;
	}

	@Override
	public synchronized long getValue()
	{
		dropExpired(System.currentTimeMillis());
		return eventTimes.size();
	}

	@Override
	public synchronized void increment()
	{
		final long now = System.currentTimeMillis();
		dropExpired(now);
		eventTimes.addLast(now);
	}

	private void dropExpired(final long now)
	{
		while (!eventTimes.isEmpty() && eventTimes.peekFirst() <= now - periodMs)
		{
			eventTimes.removeFirst();
		}
	}
}
