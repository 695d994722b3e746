/*
 * Forwards reads to a recursive unmodifiable copy built at construction, so mutators, including
 * those on nested collections, throw UnsupportedOperationException. Null becomes an empty list,
 * and an existing wrapper is shared.
 */
package com.calvitro.kernel.utils;

import com.google.common.collect.ForwardingCollection;

import java.io.Serializable;
import java.util.Collection;

public class RecursivelyUnmodifiableCollection<E> extends ForwardingCollection<E> implements Serializable
{
	private static final long serialVersionUID = -917539243317035931L;
	private final Collection<E> delegate;

	public RecursivelyUnmodifiableCollection(final Collection<E> delegate)
	{
		this.delegate = ImmutabilityUtils.unmodifiableCollection(delegate);
	}

	@Override
	protected Collection<E> delegate()
	{
		return delegate;
	}

}
