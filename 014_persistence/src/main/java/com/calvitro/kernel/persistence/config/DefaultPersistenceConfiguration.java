/*
 * Holds a type-code-to-engine map and a set of engines, both filled once from the constructor
 * mapping and read afterwards. Lookups by type code use the map directly. The reverse lookup scans
 * it, and model classes are turned into type codes through the type system, which is only needed
 * for getEngineForModel. The no-argument constructor leaves both collections empty, so every type
 * lookup fails.
 */
package com.calvitro.kernel.persistence.config;

import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Maps type codes to the persistence engines given in the constructor mapping; a type code configured for more than
 * one engine is bound to the last one.
 */
public class DefaultPersistenceConfiguration implements PersistenceConfiguration
{
	private static final Logger LOG = LoggerFactory.getLogger(DefaultPersistenceConfiguration.class);
	/**
	 * engineSet also keeps engines whose type code list is empty, so getConfiguredEngines can
	 * report engines that no type maps to.
	 */
	private final Map<String, PersistenceEngine> engineMap = new HashMap<String, PersistenceEngine>();
	private final Set<PersistenceEngine> engineSet = new HashSet<>();
	private TypeSystem typeSystem;

	public DefaultPersistenceConfiguration()
	{
		super();
	}

	public DefaultPersistenceConfiguration(final Map<PersistenceEngine, List<String>> map)
	{
		setPersistenceMapping(map);
	}

	@Override
	public PersistenceEngine getEngineForTypeCode(final String typeCode)
	{
		final PersistenceEngine result = this.engineMap.get(typeCode);
		if (result == null)
		{
			// An unknown type code throws rather than returning null.
			throw new IllegalArgumentException("No engine configured for " + typeCode);
		}

		return result;
	}

	@Override
	public Set<String> getTypeCodesForEngine(final PersistenceEngine engine)
	{
		final Set<String> result = new HashSet<String>();
		for (final String typeCode : this.engineMap.keySet())
		{
			// Compares by identity, so a distinct but equal engine instance gets an empty set.
			if (engine == this.engineMap.get(typeCode))
			{
				result.add(typeCode);
			}
		}
		return result;
	}

	@Override
	public PersistenceEngine getEngineForModel(final Class<?> modelClass)
	{
		return getEngineForTypeCode(this.typeSystem.getManagedObjectType(modelClass).getTypeCode());
	}

	@Override
	public Collection<PersistenceEngine> getConfiguredEngines()
	{
		return Collections.unmodifiableCollection(this.engineSet);
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	private void setPersistenceMapping(final Map<PersistenceEngine, List<String>> map)
	{
		for (final Map.Entry<PersistenceEngine, List<String>> entry : map.entrySet())
		{
			Validate.notNull(entry.getKey(), "Cannot configure null persistence engine");
			this.engineSet.add(entry.getKey());
			for (final String typeCode : entry.getValue())
			{
				// put returns the previous engine for the code. Which entry counts as last depends
				// on the iteration order of the supplied map.
				final PersistenceEngine tenantPersistenceEngine = this.engineMap.put(typeCode, entry.getKey());
				if (tenantPersistenceEngine != null)
				{
					LOG.error("Persistence configuration for type " + typeCode + " duplicated. Last config entry wins.");
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends PersistenceEngine> T getEngineOfType(Class<T> clazz)
	{
		if (clazz == null)
		{
			return null;
		}
		// If several engines fit the class, the one returned depends on HashSet iteration order.
		for (PersistenceEngine engine : engineSet)
		{
			if (clazz.isAssignableFrom(engine.getClass()))
			{
				return (T) engine;
			}
		}
		return null;
	}
}
