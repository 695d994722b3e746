package com.calvitro.kernel.engine.jdbc.config;

/**
 * FLAT data vs BLOB data.
 */
public enum PropertyStorageStrategy {
	/**
	 * Strategy to store properties in the same table as the
	 * typed object.
	 */
	FLAT,

	/**
	 * Strategy to store properties in a BLOB column.
	 */
	BLOB
}
