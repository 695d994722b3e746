/*
 * Builds, once at bean initialisation, a mapping from type codes to persistence engines and
 * answers lookups against it. Include and exclude rules from the engine configuration are first
 * resolved into an engine-to-type-codes multimap. That multimap is then widened by concrete
 * subtypes and inverted into a type-code-to-engine map that rejects duplicates. The types still
 * left over go to the default engine. The multimap, the inverse map and the default-engine
 * exclusions are shared between these steps, so they must run in the order fixed in
 * afterPropertiesSet, and the lookup methods rely on it having run.
 */
package com.calvitro.kernel.persistence.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * Defines a persistence configuration as an aggregation of all type-based engine configurations.
 */
public class TypeEngineMappingPersistenceConfiguration implements PersistenceConfiguration, InitializingBean
{

	/**
	 * Source of the managed object types: their extension names, type codes, subtypes,
	 * abstractness and persistence info drive each initialisation step.
	 */
	private TypeSystem typeSystem;

	// allows to get typecodes configured for an engine
	private HashMultimap<PersistenceEngine, String> engineTypeCodes;

	// allows to speed-up finding of engine for a typecode
	private Map<String, PersistenceEngine> typeCodeEngineMap;

	/**
	 * Supplies the include/exclude mappings and the default engine; it is read only during
	 * initialisation.
	 */
	private EngineConfiguration enginesConfiguration;

	// keeps a record of types that are excluded from the engine assignment to the default engine
	private Collection<String> defaultEngineExclusions = new HashSet<>();

	/**
	 * Subtypes are added before the inverse map is built, so a subtype explicitly given to another
	 * engine than its supertype's shows up as a duplicate there; the inverse map must exist before
	 * default assignment, which reads and extends it together with the exclusions recorded while
	 * parsing.
	 */
	@Override
	public void afterPropertiesSet()
	{
		parseTypeEngineMapping();
		addSubTypes(); // TODO: is this really the semantic we favor in all engines?
		createTypeCodeEngineMap();
		assignUnconfiguredTypeCodes();
		removeUnusedEngines();
	}

	@Override
	public <T extends PersistenceEngine> T getEngineOfType(final Class<T> clazz)
	{
		// A null class yields null, as does a class that no configured engine is an instance of.
		if (clazz == null)
		{
			return null;
		}

		// Engines are keys of a hash multimap, so if several engines are instances of clazz, which
		// one is returned does not follow from configuration order.
		for (final PersistenceEngine engine : engineTypeCodes.keySet())
		{
			if (clazz.isAssignableFrom(engine.getClass()))
			{
				return (T) engine;
			}
		}
		return null;
	}

	@Override
	public PersistenceEngine getEngineForTypeCode(final String typeCode)
	{
		// A type code with no engine fails here instead of yielding null, for example an abstract
		// type without a persistence name, or a type excluded from the default engine and included
		// nowhere.
		final PersistenceEngine engine = typeCodeEngineMap.get(typeCode);

		if (engine == null)
		{
			throw new IllegalArgumentException("Unknown persistence engine for type " + typeCode);
		}

		return engine;
	}

	@Override
	public Set<String> getTypeCodesForEngine(final PersistenceEngine engine)
	{
		// Copied into a new set, so callers can change the result without touching the mapping; an
		// engine without type codes gives an empty set.
		final Set<String> results = new HashSet<>();
		results.addAll(engineTypeCodes.get(engine));
		return results;
	}

	@Override
	public PersistenceEngine getEngineForModel(final Class<?> modelClass)
	{
		return getEngineForTypeCode(typeSystem.getManagedObjectType(modelClass).getTypeCode());
	}

	@Override
	public Collection<PersistenceEngine> getConfiguredEngines()
	{
		// Read-only view that stays live over the multimap's key set.
		return Collections.unmodifiableCollection(engineTypeCodes.keySet());
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@Required
	public void setEnginesConfiguration(final EngineConfiguration enginesConfiguration)
	{
		this.enginesConfiguration = enginesConfiguration;
	}

	/**
	 * Within one mapping the four lists apply in a fixed order: included extensions, excluded
	 * extensions, included type codes, excluded type codes. Example: engine E includes extension
	 * "core" holding types A and B and excludes type code B, so E ends with only A; had B instead
	 * come from an excluded extension and been listed as an included type code, it would be kept.
	 * Mappings apply one after another, so a later mapping can add back a code an earlier one
	 * removed for the same engine.
	 */
	private void parseTypeEngineMapping()
	{
		engineTypeCodes = HashMultimap.<PersistenceEngine, String> create();
		defaultEngineExclusions = new HashSet<String>();
		final ArrayListMultimap<String, String> extensionTypeCodes = createExtensionTypeCodesMultimap();

		for (final TypeEngineMapping mapping : enginesConfiguration.getTypeEngineMappings())
		{
			for (final String extension : toList(mapping.getIncludeExtensions()))
			{
				engineTypeCodes.putAll(mapping.getEngine(), extensionTypeCodes.get(extension));
			}
			for (final String extension : toList(mapping.getExcludeExtensions()))
			{

				for (final String typeCode : extensionTypeCodes.get(extension))
				{
					engineTypeCodes.remove(mapping.getEngine(), typeCode);
					// Only exclusions on the default engine are recorded, so that default
					// assignment later skips these codes instead of adding them back; exclusions
					// on other engines just remove the pairing.
					if (mapping.getEngine().equals(enginesConfiguration.getDefaultEngine()))
					{
						defaultEngineExclusions.add(typeCode);
					}
				}

			}
			for (final String typeCode : toList(mapping.getIncludeTypeCodes()))
			{
				engineTypeCodes.put(mapping.getEngine(), typeCode);

			}
			for (final String typeCode : toList(mapping.getExcludeTypeCodes()))
			{
				engineTypeCodes.remove(mapping.getEngine(), typeCode);
				if (mapping.getEngine().equals(enginesConfiguration.getDefaultEngine()))
				{
					defaultEngineExclusions.add(typeCode);
				}

			}
		}
	}

	/**
	 * Splits on commas and drops whitespace around each comma, e.g. "A , B,C" gives [A, B, C];
	 * whitespace before the first or after the last element stays. Null gives no elements, and the
	 * returned list is fixed-size.
	 */
	private List<String> toList(final String commaSeparated)
	{
		if (commaSeparated == null) {
			return Collections.emptyList();

		}
		return Arrays.asList(commaSeparated.split("\\s*,\\s*"));
	}

	/**
	 * Groups every type code under its extension name in the type system's iteration order, so
	 * rules can name whole extensions.
	 */
	private ArrayListMultimap<String, String> createExtensionTypeCodesMultimap()
	{
		final ArrayListMultimap<String, String> extensionTypeCodes = ArrayListMultimap.create();
		for (final ManagedObjectType type : typeSystem.getManagedObjectTypes())
		{
			extensionTypeCodes.put(type.getExtensionName(), type.getTypeCode());
		}
		return extensionTypeCodes;
	}

	/**
	 * Inverts the engine multimap; a type code found under two engines, whether listed for both or
	 * added to its supertype's engine while given to another, fails initialisation.
	 */
	private void createTypeCodeEngineMap()
	{
		typeCodeEngineMap = new HashMap<>();
		for (final Map.Entry<PersistenceEngine, String> entry : engineTypeCodes.entries())
		{
			final String typeCode = entry.getValue();
			final PersistenceEngine engine = entry.getKey();
			if (typeCodeEngineMap.containsKey(typeCode))
			{
				throw new IllegalStateException("Type " + typeCode + " assigned to more than one persistence engine: " + engine
						+ ", " + typeCodeEngineMap.get(typeCode));
			}
			typeCodeEngineMap.put(typeCode, engine);

		}
	}

	/**
	 * Handles only types with neither an engine nor a default-engine exclusion: concrete types and
	 * abstract types with a persistence name go to the default engine, other abstract types stay
	 * unassigned. A missing default engine is an error only when at least one such type exists.
	 */
	private void assignUnconfiguredTypeCodes()
	{
		final PersistenceEngine defaultEngine = enginesConfiguration.getDefaultEngine();
		for (final ManagedObjectType type : typeSystem.getManagedObjectTypes())
		{
			final String typeCode = type.getTypeCode();
			// no engine configured && (not abstract || table name set) => assign to default engine
			if (!isConfigured(typeCode) && (!type.isAbstract() || type.getPersistenceInfo().getName() != null))
			{
				if (defaultEngine == null)
				{
					throw new IllegalStateException("Default engine not specified. Cannot configure engine for type " + typeCode);
				}

				// non-abstract types must not have subtypes assigned to a different engine
				engineTypeCodes.put(defaultEngine, typeCode);
				// Both structures are updated so the subtype check below and later lookups see
				// this assignment.
				typeCodeEngineMap.put(typeCode, defaultEngine);
				// Abstract types are assigned but skip the subtype check.
				if (type.isAbstract()) continue;
				// Each concrete subtype that already has an engine must share this default engine,
				// compared by identity; subtypes without one yet are handled in their own
				// iteration.
				for (final ManagedObjectType subType : type.getAllSubTypesWithoutAbstract())
				{
					final PersistenceEngine subTypeEngine = typeCodeEngineMap.get(subType.getTypeCode());
					if (subTypeEngine != null && subTypeEngine != defaultEngine)
					{
						throw new IllegalStateException("Subtype " + subType.getTypeCode()
								+ " assigned to different engine than supertype " + typeCode);
					}
				}
			}
		}
	}

	/**
	 * True when the code already has an engine or was excluded from the default engine; the latter
	 * keeps such types out of default assignment.
	 */
	private boolean isConfigured(final String typeCode)
	{
		if (!typeCodeEngineMap.containsKey(typeCode)
				&& !defaultEngineExclusions.contains(typeCode))
		{
			return false;
		}

		return true;
	}

	/**
	 * Adds all known non-abstract subtypes of a configured type code to the same persistence engine.
	 */
	private void addSubTypes()
	{
		// Indexes types by code so configured codes can reach their subtypes; codes unknown to the
		// type system are skipped.
		final Map<String, ManagedObjectType> typeMap = new HashMap<>();
		for (final ManagedObjectType type : typeSystem.getManagedObjectTypes())
		{
			typeMap.put(type.getTypeCode(), type);
		}

		// Collected separately and merged afterwards, because adding to engineTypeCodes while
		// iterating its entries would break the iteration. As exclusions were applied while
		// parsing, a subtype excluded from an engine is still added to it when its supertype is
		// included there.
		final HashMultimap<PersistenceEngine, String> engineSubTypeCodes = HashMultimap.create();
		for (final Map.Entry<PersistenceEngine, String> entry : engineTypeCodes.entries())
		{
			final String typeCode = entry.getValue();
			final PersistenceEngine engine = entry.getKey();
			if (typeMap.get(typeCode) != null)
			{
				for (final ManagedObjectType type : typeMap.get(typeCode).getAllSubTypesWithoutAbstract())
				{
					engineSubTypeCodes.put(engine, type.getTypeCode());
				}
			}
		}
		engineTypeCodes.putAll(engineSubTypeCodes);
	}

	/**
	 * Empty engines are collected first and removed afterwards, so the key set is not changed
	 * during iteration.
	 */
	private void removeUnusedEngines()
	{
		final Set<PersistenceEngine> toRemove = new HashSet<PersistenceEngine>();
		for (final PersistenceEngine engine : engineTypeCodes.keySet())
		{
			if (engineTypeCodes.get(engine).isEmpty())
			{
				toRemove.add(engine);
			}
		}
		for (final PersistenceEngine engine : toRemove)
		{
			engineTypeCodes.removeAll(engine);
		}
	}

}
