package com.calvitro.kernel.persistence.impl;

import com.calvitro.kernel.persistence.event.DefaultKernelEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Each thread has its own set of touched type codes, so changes made on one thread are never seen
 * by another.
 */
@ThreadSafe
public class TypeChangeTracker
{
	/**
	 * Thread local used by all the other methods of the class. There is only one Set to keep track of all the touched
	 * types; created, removed and edited items are not separated.
	 */
	private final ThreadLocal<Set<String>> registry = new ThreadLocal<Set<String>>();

	private Set<String> getRegistry()
	{
		Set<String> ret = registry.get();
		if (ret == null)
		{
			// The set is created lazily on first use per thread. reset clears it but keeps the
			// same set.
			registry.set(ret = new HashSet<String>());
		}
		return ret;
	}

	/**
	 * Clears the registry, i.e. resets the item type tracker for a fresh start.
	 */
	public void reset()
	{
		getRegistry().clear();
	}

	/**
	 * Logs entity changes by typecode.
	 * 
	 * @param events
	 */
	public void track(final Collection<DefaultKernelEvent> events)
	{
		final Set<String> reg = getRegistry();
		for (final DefaultKernelEvent event : events)
		{
			// Only the type code is kept, so several events on one type count once.
			reg.add(event.getHybrisId().getTypeCode());
		}
	}

	/**
	 * Checks if any of the types in the array are part of the changed types registry
	 * 
	 * @param dependentTypes
	 * 
	 * @return true if any of the types has changed since the last time the type change tracker was reset
	 */
	public boolean isAnyChanged(final Object[] dependentTypes)
	{
		final Set<String> reg = getRegistry();
		for (final Object object : dependentTypes)
		{
			// Elements are matched by toString, and a null element throws. An empty array returns
			// false.
			if (reg.contains(object.toString()))
			{
				return true;
			}
		}
		return false;
	}
}
