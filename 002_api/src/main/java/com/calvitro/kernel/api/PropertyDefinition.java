package com.calvitro.kernel.api;

/**
 * Definition of a property system wide.
 *
 */
public interface PropertyDefinition
{
	/**
	 * Gets who is the owner/parent of this property definition.
	 * 
	 * @return
	 */
	String getParentTypeCode();
	
	/**
	 * @return name of property.
	 */
	String getName();

	/**
	 * Returns the type of the property.
	 *
	 * @return
	 */
	Class<?> getType();

	/**
	 * Says if this property is localized.
	 *
	 * @return
	 */
	boolean isLocalized();
}
