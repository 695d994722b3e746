package com.calvitro.kernel.api;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Defines the property supported lifecycle callback interface. Allows to receive and modify a dynamic list of properties
 * associated with a object.
 *
 */
public interface PropertyAware
{
	/**
	 * Shared attribute type named "yproperty", typed to Object because dynamic property values
	 * have no fixed type. Interface fields are implicitly public, static and final. The getters
	 * below come in plain, localized and typed forms; the setters take an optional Locale,
	 * matching the localized flag PropertyDefinition reports per property.
	 */
	AttributeType<ManagedObject, Object> PROPERTY = new AttributeType<ManagedObject, Object>("yproperty");

	/**
	 * Returns the property of given name of a specific StructType.
	 *
	 * @param name
	 *           property name
	 * @return Object
	 */
	Object getProperty(String name);


	/**
	 * Returns the property of given name and for given locale of a specific StructType.
	 *
	 * @param name
	 *           property name
	 * @return Object
	 */
	Object getProperty(String name, Locale locale);

	/**
	 * Returns the property of given name of a StructType.
	 *
	 * @param name
	 *           property name
	 * @param type
	 *           Type of the property.
	 *
	 * @return Object
	 */
	<T> T getProperty(String name, Class<T> type);


	/**
	 * Returns the property of given name and for given locale of a specific StructType.
	 *
	 * @param name
	 *           property name
	 * @param type
	 *           Type of the property.
	 * @return Object
	 */
	<T> T getProperty(String name, Locale locale, Class<T> type);

	/**
	 * Sets the property of given name and value in ManagedObject.
	 *
	 * @param name
	 *           The name of the property.
	 */
	void setProperty(String name, Object value);

	/**
	 * Sets the localized property of given name and value in ManagedObject.
	 *
	 * @param name
	 *           The name of the property.
	 */
	void setProperty(String name, Object value, Locale locale);


	/**
	 * Get all properties
	 *
	 * @return all properties
	 */
	Map<String, Object> getAllProperties();

	/**
	 * @return The collection of all attributes that has a value as Property.
	 */
	Collection<String> getAllPropertyAttributeNames();

}
