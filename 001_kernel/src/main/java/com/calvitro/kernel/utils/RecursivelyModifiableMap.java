/*
 * Forwards every map operation to a recursive mutable HashMap copy made at construction. Null
 * gives an empty map, and an existing wrapper is shared rather than copied.
 */
package com.calvitro.kernel.utils;

import com.google.common.collect.ForwardingMap;

import java.io.Serializable;
import java.util.Map;

public class RecursivelyModifiableMap<K, V> extends ForwardingMap<K, V> implements Serializable
{
	private static final long serialVersionUID = -4382009546993837295L;
	private final Map<K, V> delegate;

	public RecursivelyModifiableMap(final Map<K, V> delegate)
	{
		this.delegate = ImmutabilityUtils.modifiableMap(delegate);
	}

	@Override
	protected Map<K, V> delegate()
	{
		return delegate;
	}
}
