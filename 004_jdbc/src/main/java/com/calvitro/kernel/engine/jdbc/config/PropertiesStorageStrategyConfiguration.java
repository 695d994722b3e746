/*
 * Looks up a property storage strategy by type code or by table name, each from its own map. A key
 * with an explicit entry returns that entry, and any other key falls back to the single default
 * strategy given to the constructor.
 */
package com.calvitro.kernel.engine.jdbc.config;

import java.util.Map;

public class PropertiesStorageStrategyConfiguration {

	private final PropertyStorageStrategy defaultStorageStrategy;
	private final Map<String, PropertyStorageStrategy> typePropertyStorageStrategyMap;
	private final Map<String, PropertyStorageStrategy> tableNamePropertyStorageStrategyMap;

	public PropertiesStorageStrategyConfiguration(final PropertyStorageStrategy defaultStorageStrategy,
			final Map<String, PropertyStorageStrategy> typePropertyStorageStrategyMap,
			final Map<String, PropertyStorageStrategy> tableNamePropertyStorageStrategyMap) {
		this.defaultStorageStrategy = defaultStorageStrategy;
		this.typePropertyStorageStrategyMap = typePropertyStorageStrategyMap;
		this.tableNamePropertyStorageStrategyMap = tableNamePropertyStorageStrategyMap;
	}

	/**
	 * Example: with the type map {A→BLOB} and default FLAT, type code A gives BLOB and any other
	 * code gives FLAT. containsKey is checked before get, so an explicit entry always wins over
	 * the default.
	 */
	public PropertyStorageStrategy getStrategyByTypeCode(final String typeCode) {
		if (typePropertyStorageStrategyMap.containsKey(typeCode)) {
			return typePropertyStorageStrategyMap.get(typeCode);
		}
		return defaultStorageStrategy;
	}

	/**
	 * Returns the map held by this instance, not a copy, so callers see exactly the map the
	 * constructor received.
	 */
	public Map<String, PropertyStorageStrategy> getTypePropertyStorageStrategyMap() {
		return typePropertyStorageStrategyMap;
	}

	public PropertyStorageStrategy getStrategyByTableName(final String tableName) {
		if (tableNamePropertyStorageStrategyMap.containsKey(tableName)) {
			return tableNamePropertyStorageStrategyMap.get(tableName);
		}
		return defaultStorageStrategy;
	}

}
