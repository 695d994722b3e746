package com.calvitro.kernel.api;

import java.io.Serializable;
import java.util.Map;

/**
 * A persistence change event that is propagated to all active frontend instances.
 *
 */
public interface KernelEvent extends Serializable {

    /**
     * Returns the hybris id of the modified entity.
     *
     * @return HybrisId
     */
    HybrisId getHybrisId();

    /**
     * Returns the map of current values.
     *
     * @return Map
     */
    Map<String, Object> getCurrentValues();

    /**
     *
     * Returns the map of the previous values (before deletion/update).
     *
     * @return Map
     */
    Map<String, Object> getPreviousValues();

    /**
     * Returns the executed event type.
     *
     * @return KernelEventType
     */
    KernelEventType getEventType();

    /**
     * Returns the timestamp.
     *
     * @return timestamp
     */
    long getTimestamp();
}
