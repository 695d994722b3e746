package com.calvitro.kernel.api;

/**
 * allows clients to do additional processing on an ManagedObject after it is created from data loaded from the
 * persistence.
 *
 * Note that the instance does not really have to be attached as this method gets called right after instantiation of the
 * instance.
 */
public interface LoadInterceptor
{
	/**
	 * method gets called right after real instatiantion of an object and before proxy is created.
	 */
	void onLoad(ManagedObject instance);
}
