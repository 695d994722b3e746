package com.calvitro.kernel.utils;

/**
 * Provides access to the changed property of the wrapped object.
 */
public interface ChangeAware {
    boolean isChanged();
    boolean isOverwrite();
    void touch();
    Object unwrap();
    /**
     * Clears the changed flag only; no listener is told.
     */
    void untouch();
}
