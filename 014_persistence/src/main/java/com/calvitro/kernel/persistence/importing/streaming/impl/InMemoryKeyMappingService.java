package com.calvitro.kernel.persistence.importing.streaming.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.importing.KeyMappingService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps the key mappings of import sessions in memory, per tenant and session, for any engine. A session's
 * mappings live from its first mapping until the processor chain clears them on close.
 */
public class InMemoryKeyMappingService implements KeyMappingService
{
	private final ConcurrentMap<List<String>, ConcurrentMap<String, HybrisId>> mappings = new ConcurrentHashMap<>();

	@Override
	public HybrisId getKeyMapping(final String key, final String tenant, final String sessionId)
	{
		final Map<String, HybrisId> session = mappings.get(Arrays.asList(tenant, sessionId));
		return session == null ? null : session.get(key);
	}

	/**
	 * A key already mapped in the session keeps its target, which is returned.
	 */
	@Override
	public HybrisId addKeyMapping(final String key, final HybrisId target, final String sessionId)
	{
		final HybrisId mapped = mappings.computeIfAbsent(Arrays.asList(target.getTenant(), sessionId),
				session -> new ConcurrentHashMap<>()).putIfAbsent(key, target);
		return mapped == null ? target : mapped;
	}

	@Override
	public void clearKeyMappings(final String tenant, final String sessionId)
	{
		mappings.remove(Arrays.asList(tenant, sessionId));
	}
}
