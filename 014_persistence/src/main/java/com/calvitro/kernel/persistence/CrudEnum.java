package com.calvitro.kernel.persistence;

/**
 * Available crud operations
 *
 */
public enum CrudEnum {
    /**
     * Constant order fixes the ordinal values, so reordering changes ordinal() and compareTo
     * results.
     */
    CREATE,
    UPDATE,
    READ,
    DELETE;
}
