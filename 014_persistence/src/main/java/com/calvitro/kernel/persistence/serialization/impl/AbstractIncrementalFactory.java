/*
 * Holds a per-thread incremental flag that subclasses read while creating objects, so each thread
 * sees only the value it set itself.
 */
package com.calvitro.kernel.persistence.serialization.impl;

public class AbstractIncrementalFactory {

    private final ThreadLocal<Boolean> incrementalStorage = new ThreadLocal<>();

    public void setIncremental(boolean incremental) {
        incrementalStorage.set(incremental);
    }

    public boolean getIncremental() {
        final Boolean incremental = incrementalStorage.get();
        // Unset on this thread: fail instead of defaulting to false.
        if (incremental == null) {
            throw new IllegalArgumentException("Incremental flag not set");
        }
        return incremental;
    }
}
