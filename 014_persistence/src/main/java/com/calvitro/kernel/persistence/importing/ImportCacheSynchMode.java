package com.calvitro.kernel.persistence.importing;

/**
 * Defines a way import cache between db and memcached should be synchronized.
 */
public enum ImportCacheSynchMode {
    /**
     * Synchronize db and memcached between import of each entity
     */
    AFTER_EACH_RECORD,
    /**
     * Synchronize db and memcached on import service chunk loading
     */
    AFTER_IMPORT_CHUNK,
    /**
     * Synchronize db and memcached after all records are imported.
     */
    AFTER_IMPORT,
    /**
     *  Do not use memcached at all.
     */
    NONE
}
