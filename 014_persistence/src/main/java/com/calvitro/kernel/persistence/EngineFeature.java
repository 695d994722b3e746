/*
 * Lists the capabilities a persistence engine may offer; PersistenceEngineManagement.supports
 * takes one of these constants to report whether an engine has it.
 */
package com.calvitro.kernel.persistence;

/**
 * Feature enumeration
 */
public enum EngineFeature {
    CRUD,
    REFERENCE_TYPE,
    COLLECTIONS,
    ONE2MANY,
    MANY2MANY,
    VERSIONING,
    UNIQUE,
    MANDATORY,
    PROPERTIES,
    QUERIES,
    POLYMORPHIC_QUERIES,
    JOIN,
    ORDER,
    NESTED,
    PAGING,
    LIMIT,
    GROUP_BY,
    HAVING,
    TRANSACTIONS,
    COMPOSITE_PRIMARY_KEY,
    GEO,
    COLLECTION_ATTRIBUTES_IN_ONE_QUERY,
    VALUE_TYPE,
    MAP_TYPE,
    METADATA,
    COUNT,
    BLOB_PROPERTIES;
}
