/*
 * Lets a container attach the listener an element notifies, or detach it by passing null.
 */
package com.calvitro.kernel.utils;

public interface ChangePropagator {

    void setChangeListener(ChangeListener changeListener);
}
