package com.calvitro.kernel.api;

/**
 * Called once per matching result by PersistenceManager.iterate.
 */
public interface ManagedObjectCallback<T>
{
	/**
	 * Process the managed object.
	 *
	 * @param object
	 */
	public void process(T object);
}
