package com.calvitro.kernel.utils;

/**
 * A listener specific to a change aware graph. This doesn't need
 * to monitor and change that took place to perform correctly but
 * just that there has been a modification.
 */
public interface ChangeListener {
    /**
     * Gets no detail of the change and may be called once per mutation.
     */
    void modified();
}
