package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * Worker is one of the core abstractions, the dispatching and scheduling of {@link Worker}s is a big part of what
 * {@link com.calvitro.kernel.api.Kernel} provides.
 *
 */
public interface Worker extends Serializable {
}
