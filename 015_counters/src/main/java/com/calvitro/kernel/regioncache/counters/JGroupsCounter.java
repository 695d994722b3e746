/*
 * Keeps per-tenant counters as JGroups atomic counters created from the given channel, so
 * increments and reads go through that channel's shared counter service.
 */
package com.calvitro.kernel.regioncache.counters;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.regioncache.CacheCounterService;

import javax.annotation.concurrent.ThreadSafe;

import org.jgroups.JChannel;
import org.jgroups.blocks.atomic.CounterService;

@ThreadSafe
public class JGroupsCounter implements CacheCounterService
{

	private final CounterService counterService;

	public JGroupsCounter(final JChannel channel)
	{
		Preconditions.checkArgument(channel != null, "JGroups channel must not be null");
		this.counterService = new CounterService(channel);
	}

	@Override
	public void increment(final String counter, final String tenant)
	{
		// The key joins tenant and counter name with '#'; a missing counter is created at 0, so
		// its first increment gives 1.
		counterService.getOrCreateCounter(tenant + "#" + counter, 0).incrementAndGet();
	}

	@Override
	public long[] get(final String[] counters, final String tenant)
	{
		final long[] ret = new long[counters.length];

		for (int i = 0; i < counters.length; i++)
		{
			// An unknown name is created at 0 and reads as 0; results follow the input order.
			ret[i] = counterService.getOrCreateCounter(tenant + "#" + counters[i], 0).get();
		}

		return ret;
	}
}
