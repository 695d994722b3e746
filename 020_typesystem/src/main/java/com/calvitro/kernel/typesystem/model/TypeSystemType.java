package com.calvitro.kernel.typesystem.model;

/**
 * getClazz is the declared Java class. getBackingClazz is how instances are held, e.g. String for
 * enumeration types and HybrisId for managed types.
 */
public interface TypeSystemType {
	/**
	 * @return the extension name in which this type is declared
	 */
	String getExtensionName();

	/**
	 * @return the description of the Type
	 */
	String getDescription();

	/**
	 * @return the backing java class for this type
	 */
	<T> Class<T> getClazz();

	/**
	 * @return returns the class backing instances of this type
	 */
	Class<?> getBackingClazz();

	/**
	 * @return The qualified class name of the getClazz()
	 */
	String getFullClassName();

	/**
	 * @return the code of the type
	 */
	String getTypeCode();
}
