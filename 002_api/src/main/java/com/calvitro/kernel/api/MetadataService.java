package com.calvitro.kernel.api;

import java.util.Set;

/**
 * Definition service for property based extensions.
 *
 */
public interface MetadataService
{
	/**
	 * Returns the definition for given property and type.
	 *
	 * @param typeCode
	 * @param name
	 * @return definition or <code>null</code> if none exists
	 */
	PropertyDefinition getPropertyDefinition(String typeCode, String name);

	/**
	 * Returns the definition for given property and type.
	 *
	 * @param type
	 * @param name
	 * @return definition or <code>null</code> if none exists
	 */
	PropertyDefinition getPropertyDefinition(Class<? extends ManagedObject> type, String name);


	/**
	 * Returns a set of properties defined for given type.
	 *
	 * @param typeCode
	 * @return
	 */
	Set<PropertyDefinition> getPropertyDefinition(String typeCode);

	/**
	 * Returns a set of properties defined for given type.
	 *
	 * @param type
	 * @return
	 */
	Set<PropertyDefinition> getPropertyDefinition(Class<? extends ManagedObject> type);

	/**
	 * Sets property definition for given property and true.
	 *
	 * @param typeCode
	 * @param name
	 * @param type
	 * @param localized
	 */
	void setPropertyDefinition(String typeCode, String name, Class<?> type, boolean localized);

	/**
	 * Sets property definition for given property and true.
	 *
	 * @param type
	 * @param name
	 * @param systemType
	 * @param localized
	 */
	void setPropertyDefinition(Class<? extends ManagedObject> type, String name, Class<?> systemType, boolean localized);

	/**
	 * Removes the definition of given property.
	 *
	 * @param typeCode
	 * @param name
	 */
	void removePropertyDefinition(String typeCode, String name);

	/**
	 * Removes the definition of given property.
	 *
	 * @param type
	 * @param name
	 */
	void removePropertyDefinition(Class<? extends ManagedObject> type, String name);

	/**
	 * Removes all property definitions for given type.
	 *
	 * @param typeCode
	 */
	void clear(String typeCode);

	/**
	 * Removes all property definitions for given type.
	 *
	 * @param type
	 */
	void clear(Class<? extends ManagedObject> type);

	/**
	 * Removes all property definitions.
	 */
	void clear();
}
