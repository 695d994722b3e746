package com.calvitro.kernel.persistence.criteria;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is convenient help-wrapper class for repetitive and intensive queries. We are implementing iterable and
 * iterator classes which fetch items from the database. Items that are fetched are placed to some shared cache list.
 * Each next time iteration is performed on this iterable object then cached item are being taken from cache, rest of
 * them are fetched from underlying database. Additionally there is an mechanism which tracks the end of the results so
 * that no further fetching is done beyond it.
 */
public class CachedIterable<T> implements Iterable<T>
{
	/**
	 * Shared by every iterator from this instance. Slots are indexed by absolute row position
	 * (offset + counter), and null means not fetched yet.
	 */
	private final List<T> cache;
	/**
	 * Stays -1 until some iterator finds the source exhausted. It then holds the first absent
	 * position, which stops all iterators there.
	 */
	private final AtomicInteger end;
	private final Function<QueryProperties, Iterable<T>> function;

	public CachedIterable(final Function<QueryProperties, Iterable<T>> function)
	{
		cache = new CopyOnWriteArrayList<T>();
		end = new AtomicInteger(-1);
		this.function = function;
	}

	/**
	 * Each call returns a new view whose iterators share this cache and end marker.
	 */
	public Iterable<T> iterable(final QueryProperties properties)
	{
		Preconditions.checkArgument(properties != null, "properties must not be null");
		return new PartialIterable<T>(properties, cache, function, end);
	}

	public Iterator<T> iterator(final QueryProperties properties)
	{
		Preconditions.checkArgument(properties != null, "properties must not be null");
		return new PartialIterator<T>(properties, cache, function, end);
	}

	@Override
	public Iterator<T> iterator()
	{
		return iterator(QueryProperties.absent());
	}

	/**
	 * Intermediate class representing implementation of {@link Iterable}. Main purpose is to conviniently obtain
	 * instance of {@link Iterator} with shared cache
	 */
	private static class PartialIterable<T> implements Iterable<T>
	{
		private final QueryProperties properties;
		private final List<T> cache;
		private final Function<QueryProperties, Iterable<T>> function;
		private final AtomicInteger end;

		private PartialIterable(final QueryProperties properties, final List<T> cache,
				final Function<QueryProperties, Iterable<T>> function, final AtomicInteger end)
		{
			super();
			this.properties = properties;
			this.cache = cache;
			this.function = function;
			this.end = end;
		}

		@Override
		public Iterator<T> iterator()
		{
			return new PartialIterator<T>(properties, cache, function, end);
		}

	}

	/**
	 * Intermediate class which is used since every time there is requested next item from canche it might be obtained
	 * from cache (which is common for all instances) or from underlaying database using helper {@link Iterable} object.
	 * After fetching the item it is placed progressively to the cache list. Additionally tracking of huge offset is done
	 * so we don't look for any data in canche provided that index which i sfetched is above max allowed limit (which is
	 * the number of possible elements).
	 */
	private static class PartialIterator<T> implements Iterator<T>
	{
		private final QueryProperties properties;
		private final List<T> cache;
		private final Function<QueryProperties, Iterable<T>> function;
		private int counter = 0;
		private Iterator<T> backed;
		private final AtomicInteger end;

		private PartialIterator(final QueryProperties properties, final List<T> cache,
				final Function<QueryProperties, Iterable<T>> function, final AtomicInteger end)
		{
			super();
			this.properties = properties;
			this.cache = cache;
			this.function = function;
			this.end = end;
		}

		@Override
		public boolean hasNext()
		{
			if (checkMax())
			{
				return false;
			}
			// getCached pads the list first. An empty slot plus an exhausted source marks the end
			// for all sharers.
			if (getCached(properties.getOffset() + counter) == null && !getBacked().hasNext())
			{
				end.set(properties.getOffset() + counter);
				return false;
			}
			return true;
		}

		@Override
		public T next()
		{
			if (checkMax())
			{
				throw new NoSuchElementException();
			}
			T item = getCached(properties.getOffset() + counter);
			if (item == null)
			{
				item = getBacked().next();
				// Stored at the absolute position so iterators over overlapping windows reuse the
				// row instead of fetching it again.
				cache.set(properties.getOffset() + counter, item);
			}
			else
			{
				backed = null;
			}
			// Null elements cannot be returned. A null from the source ends iteration with
			// NoSuchElementException.
			if (item == null)
			{
				throw new NoSuchElementException();
			}
			counter++;
			return item;
		}

		/**
		 * Convenient check on max results
		 */
		boolean checkMax()
		{
			// Stops after max items or at the recorded end. With max -1, counter never equals it,
			// so only the end marker stops. For example, offset 10 and max 5 yield positions 10 to
			// 14.
			if (counter == properties.getMax() || (end.get() > -1 && end.get() <= (counter + properties.getOffset())))
			{
				return true;
			}
			return false;
		}

		@Override
		public void remove()
		{
			// not supported
		}

		/**
		 * Factory method for a helper iterable object
		 */
		Iterator<T> getBacked()
		{
			if (backed != null)
			{
				return backed;
			}
			// Created lazily, starting at the current absolute position with the same max. A row taken
			// from the cache drops it, so the next miss reads from its own position.
			return backed = function.apply(
					QueryProperties.builder().setOffset(properties.getOffset() + counter).setMax(properties.getMax()).build())
					.iterator();
		}

		/**
		 * In case there is no enough empty space in cache list then it is needed to expand it i.e. reserve new cells for
		 * new items
		 */
		private T getCached(final int position)
		{
			// Pads with nulls so position is a valid index. Each add copies the copy-on-write
			// list.
			for (int size = cache.size(); size <= position; size++)
			{
				cache.add(null);
			}
			return cache.get(position);
		}
	}
}
