package com.calvitro.kernel.api;

/**
 * Indicates the type of persistence change event to a frontend instance.
 *
 */
public enum KernelEventType {
    /**
     * Triggered for new types.
     */
    CREATE,
    /**
     * Triggered for updates to existing types.
     */
    UPDATE,
    /**
     * Triggered for deleted types.
     */
    DELETE,
    /**
     * Triggered for all types - update flag of the modified type may be of type any of the others.
     */
    ALL;
}
