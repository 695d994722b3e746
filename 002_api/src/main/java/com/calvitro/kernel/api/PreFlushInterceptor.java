package com.calvitro.kernel.api;

/**
 * allows clients to do additional processing on a ManagedObject before a flush is done.
 * 
 * 
 * 
 */
public interface PreFlushInterceptor
{
	/**
	 * Runs before the flush is done, with the instance being flushed.
	 */
	void preFlush(ManagedObject instance);

}
