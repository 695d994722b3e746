/*
 * Checks query cache keys generated from criteria: equal criteria give equal keys, while a
 * different limit or a different type gives a different key.
 */
package com.calvitro.kernel.regioncache.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Join;
import com.calvitro.kernel.regioncache.key.QueryCacheKey;

import java.util.Collections;

import org.junit.Test;

public class ToStringKeyGeneratorTest
{
	private final ToStringKeyGenerator generator = new ToStringKeyGenerator(true);

	@Test
	public void equalCriteriaGiveEqualKeysAndDifferentCriteriaDifferentKeys()
	{
		final QueryCacheKey key = generator.generate(criteria("Product", 10));

		assertEquals(key, generator.generate(criteria("Product", 10)));
		assertNotEquals(key, generator.generate(criteria("Product", 20)));
		assertNotEquals(key, generator.generate(criteria("Order", 10)));
		// The dependent types hold the queried type first, then the joined type.
		assertArrayEquals(new String[] { "Product", "Category" }, key.getDependentTypes());
	}

	/**
	 * Builds criteria with one tenant and a single join to Category; only the type and the limit
	 * vary between calls.
	 */
	private static Criteria criteria(final String typeCode, final int limit)
	{
		return new Criteria(typeCode, "tenant", Collections.singletonList(new Join("Category")), null, null, null,
				Integer.valueOf(limit));
	}
}
