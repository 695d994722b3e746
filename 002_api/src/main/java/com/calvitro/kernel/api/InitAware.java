package com.calvitro.kernel.api;

/**
 * Beans implementing this interface are initialized by the Spring container on startup after all dependent beans have been injected.
 *
 * This applies to both frontend instances as well as backend kernel instances.
 *
 * This interface is used to mark components which require initialization to be performed only on the kernel core instances.
 */
public interface InitAware {
}
