/*
 * Keeps cache entries in a concurrent map and, for those with a positive time to live, also in a
 * lock-guarded queue ordered by expiry. Reads check expiry themselves, so a stale entry is hidden
 * at once, even though it leaves the map only when a later put drains the queue. Entries without a
 * time to live leave only through invalidate or clearCache.
 */
package com.calvitro.kernel.regioncache.impl;

import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.regioncache.CacheValueLoader;
import com.calvitro.kernel.regioncache.key.CacheKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Region cache held in this JVM. Entries whose time to live has run out are no longer returned and
 * are dropped on the next store. Two threads missing the same key at once may both run their
 * loaders; the later value wins.
 */
@ThreadSafe
public class DefaultCacheController implements CacheController
{
	private final ConcurrentMap<CacheKey, Entry> entries = new ConcurrentHashMap<CacheKey, Entry>();

	/**
	 * Entries with a time to live, soonest expiry first; guarded by itself.
	 */
	private final PriorityQueue<Entry> expiring = new PriorityQueue<Entry>(11, new Comparator<Entry>()
	{
		@Override
		public int compare(final Entry e1, final Entry e2)
		{
			return Long.compare(e1.expiresAt, e2.expiresAt);
		}
	});

	@Override
	public <V extends Serializable> V getWithLoader(final CacheKey key, final CacheValueLoader<V> loader)
	{
		return getWithLoader(key, loader, 0L);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends Serializable> V getWithLoader(final CacheKey key, final CacheValueLoader<V> loader, final long ttlMs)
	{
		final Entry entry = entries.get(key);
		if (entry != null && !entry.isExpired(System.currentTimeMillis()))
		{
			return (V) entry.value;
		}
		final V value = loader.load(key);
		if (value != null)
		{
			put(key, value, ttlMs);
		}
		return value;
	}

	@Override
	public void put(final CacheKey key, final Serializable value, final long ttlMs)
	{
		final long now = System.currentTimeMillis();
		// A time to live of 0 or less gives Long.MAX_VALUE, which isExpired never reaches, and the
		// entry is kept out of the queue.
		final Entry entry = new Entry(key, value, ttlMs > 0 ? now + ttlMs : Long.MAX_VALUE);
		synchronized (expiring)
		{
			// PriorityQueue is not thread-safe, so draining and adding share the lock; the map
			// write after it needs none.
			dropExpired(now);
			if (ttlMs > 0)
			{
				expiring.add(entry);
			}
		}
		entries.put(key, entry);
	}

	@Override
	public void invalidate(final CacheKey key)
	{
		entries.remove(key);
	}

	@Override
	public void invalidateAll(final Collection<? extends CacheKey> keys)
	{
		for (final CacheKey key : keys)
		{
			entries.remove(key);
		}
	}

	@Override
	public void clearCache()
	{
		synchronized (expiring)
		{
			expiring.clear();
		}
		entries.clear();
	}

	private void dropExpired(final long now)
	{
		while (!expiring.isEmpty() && expiring.peek().isExpired(now))
		{
			final Entry entry = expiring.poll();
			// The entry is removed only if the map still holds this very entry. Put k with ttl 100
			// at time 0, put k again without ttl at 50, and at 150 the drained old entry leaves
			// the newer one in place.
			entries.remove(entry.key, entry);
		}
	}

	private static final class Entry
	{
		private final CacheKey key;
		private final Serializable value;
		private final long expiresAt;

		private Entry(final CacheKey key, final Serializable value, final long expiresAt)
		{
			this.key = key;
			this.value = value;
			this.expiresAt = expiresAt;
		}

		private boolean isExpired(final long now)
		{
			return expiresAt <= now;
		}
	}
}
