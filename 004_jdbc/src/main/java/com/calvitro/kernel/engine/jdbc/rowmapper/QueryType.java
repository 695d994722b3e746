package com.calvitro.kernel.engine.jdbc.rowmapper;

/**
 * Enumeration for various query types
 */
public enum QueryType
{
	/**
	 * Which kind of attribute data a query reads.
	 */
	PLAIN_ATTRIBUTES, COLLECTION_ATTRIBUTES, MAP_ATTRIBUTES, MIXED;

}
