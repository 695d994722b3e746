package com.calvitro.kernel.regioncache;

/**
 * Counters kept per tenant.
 */
public interface CacheCounterService
{
	void increment(String counter, String tenant);

	/**
	 * @return the values of the given counters, in their order
	 */
	long[] get(String[] counters, String tenant);
}
