package com.calvitro.kernel.persistence;

import java.util.Map;

/**
 * A persistent property storage specifically built for storing tenant specific settings (configurations, limits etc.).
 */
public interface TenantProperties
{
	/**
	 * Sets the property for given persistence engine.
	 * 
	 * @param engine
	 * @param group
	 * @param name
	 * @param value
	 */
	void setTenantProperty(PersistenceEngine engine, String group, String name, String value);

	/**
	 * Gets the properties for given persistence engine.
	 * 
	 * @param engine
	 * @param group
	 * @return the map of properties
	 */
	Map<String, String> getTenantProperties(PersistenceEngine engine, String group);

	/**
	 * 
	 * @param engine
	 * @param group
	 */
	void clearTenantProperties(PersistenceEngine engine, String group);

	/**
	 * 
	 * @param engine
	 * @param group
	 * @param name
	 */
	void removeTenantProperty(PersistenceEngine engine, String group, String name);

}
