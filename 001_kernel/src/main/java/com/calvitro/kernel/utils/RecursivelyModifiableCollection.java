/*
 * Forwards every operation to a recursive mutable copy made once at construction. Changes reach
 * the caller's collection only when it was itself such a wrapper, and null becomes an empty list.
 */
package com.calvitro.kernel.utils;

import com.google.common.collect.ForwardingCollection;

import java.io.Serializable;
import java.util.Collection;

public class RecursivelyModifiableCollection<E> extends ForwardingCollection<E> implements Serializable
{

	private static final long serialVersionUID = 4934778731950810892L;
	private final Collection<E> delegate;

	public RecursivelyModifiableCollection(final Collection<E> delegate)
	{
		this.delegate = ImmutabilityUtils.modifiableCollection(delegate);
	}

	@Override
	protected Collection<E> delegate()
	{
		return delegate;
	}

}
