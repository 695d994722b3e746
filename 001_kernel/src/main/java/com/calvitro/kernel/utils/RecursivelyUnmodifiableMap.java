/*
 * Read-only map wrapper that holds a recursive unmodifiable copy of its input, made at
 * construction. Mutators on it or on its nested collections and maps throw
 * UnsupportedOperationException, and null becomes an empty map.
 */
package com.calvitro.kernel.utils;

import com.google.common.collect.ForwardingMap;

import java.io.Serializable;
import java.util.Map;

public class RecursivelyUnmodifiableMap<K, V> extends ForwardingMap<K, V> implements Serializable
{

	private static final long serialVersionUID = -7769825321947175921L;
	private final Map<K, V> delegate;

	public RecursivelyUnmodifiableMap(final Map<K, V> delegate)
	{
		this.delegate = ImmutabilityUtils.unmodifiableMap(delegate);
	}

	@Override
	protected Map<K, V> delegate()
	{
		return delegate;
	}

	@Override
	public String toString()
	{
		return delegate == null ? super.toString() : delegate.toString();
	}
}
