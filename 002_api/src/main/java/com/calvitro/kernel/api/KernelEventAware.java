package com.calvitro.kernel.api;

/**
 * Beans implementing this interface are notified if important KernelEvents occur in the persistence layer.
 *
 */
public interface KernelEventAware {
}
