package com.calvitro.kernel.media;

import com.calvitro.kernel.media.storage.MediaStorageStrategy;

import java.util.Collection;

/**
 * Provider providing access media storage strategy based on tenantId
 */
public interface MediaStorageStrategyConfigProvider {

    /**
     * Chooses which of the configured strategies serves the given tenant.
     */
    MediaStorageStrategy getStrategyForTenant(String tenantId, Collection<MediaStorageStrategy> configuredStrategies);
}
