package com.calvitro.kernel.persistence.initialization;

/**
 * Chooses when the L2 cache is synchronized during an import.
 */
public enum ImportCacheSynchMode {
        /**
         * Indicates that the L2-Cache is synchronized after each import chunk
         */
	AFTER_IMPORT_CHUNK,
        /**
         * Indicates that the L2-Cache is synchronized after the import is finished
         */
	AFTER_IMPORT,
	/**
	 * Indicates that the L2-Cache is *not* synchronized
         */
	NONE
}
