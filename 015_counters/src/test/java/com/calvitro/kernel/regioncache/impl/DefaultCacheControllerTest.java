/*
 * Checks load-through caching in the cache controller. A loader runs once per key until that entry
 * is invalidated, cleared or outlives its time-to-live, and a loader that throws leaves nothing
 * cached. Each test gets a fresh controller and counts loader calls with CountingLoader.
 */
package com.calvitro.kernel.regioncache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.calvitro.kernel.regioncache.CacheValueLoadException;
import com.calvitro.kernel.regioncache.CacheValueLoader;
import com.calvitro.kernel.regioncache.key.CacheKey;
import com.calvitro.kernel.regioncache.key.QueryCacheKey;

import java.util.Arrays;

import org.junit.Test;

public class DefaultCacheControllerTest
{
	private final DefaultCacheController cache = new DefaultCacheController();
	private final CacheKey a = key("a");
	private final CacheKey b = key("b");

	@Test
	public void loadsOncePerKeyUntilInvalidatedOrExpired() throws InterruptedException
	{
		final CountingLoader loader = new CountingLoader();
		cache.getWithLoader(a, loader);
		cache.getWithLoader(a, loader);
		cache.getWithLoader(b, loader);
		// Key a is requested twice and b once; the second call for a is served from the cache, so
		// there are only two loads.
		assertEquals(2, loader.calls);

		cache.invalidate(a);
		cache.getWithLoader(a, loader);
		assertEquals(3, loader.calls);

		// key("ttl") builds a new key on each call that is still equal, so the second call hits
		// the cached entry. The 300 ms sleep outlasts the lifetime of 200, so the third call
		// reloads.
		cache.getWithLoader(key("ttl"), loader, 200L);
		cache.getWithLoader(key("ttl"), loader, 200L);
		assertEquals(4, loader.calls);
		Thread.sleep(300L);
		cache.getWithLoader(key("ttl"), loader, 200L);
		assertEquals(5, loader.calls);
	}

	@Test
	public void invalidateAllAndClearCacheDropEntries()
	{
		final CountingLoader loader = new CountingLoader();
		cache.getWithLoader(a, loader);
		cache.getWithLoader(b, loader);
		cache.invalidateAll(Arrays.asList(a, b));
		cache.getWithLoader(a, loader);
		cache.getWithLoader(b, loader);
		assertEquals(4, loader.calls);

		cache.clearCache();
		cache.getWithLoader(a, loader);
		cache.getWithLoader(b, loader);
		assertEquals(6, loader.calls);
	}

	@Test
	public void failingLoaderSurfacesAsCacheValueLoadException()
	{
		final CacheValueLoadException failure = new CacheValueLoadException("no value", null);
		try
		{
			cache.getWithLoader(a, new CacheValueLoader<String>()
			{
				@Override
				public String load(final CacheKey key)
				{
					throw failure;
				}
			});
			fail();
		}
		catch (final CacheValueLoadException e)
		{
			// The loader's own exception reaches the caller unwrapped.
			assertSame(failure, e);
		}
		final CountingLoader loader = new CountingLoader();
		// The failed load cached nothing, so the fresh loader is called.
		cache.getWithLoader(a, loader);
		assertEquals(1, loader.calls);
	}

	private static CacheKey key(final String name)
	{
		return new QueryCacheKey(name, "tenant", "Type", new String[] { "Type" });
	}

	private static class CountingLoader implements CacheValueLoader<String>
	{
		private int calls;

		@Override
		public String load(final CacheKey key)
		{
			// Each call returns a new value, e.g. "value1" and then "value2", so calls equals the
			// number of loads.
			calls++;
			return "value" + calls;
		}
	}
}
