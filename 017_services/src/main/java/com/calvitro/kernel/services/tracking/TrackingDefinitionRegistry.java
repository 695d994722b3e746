package com.calvitro.kernel.services.tracking;

import java.util.Set;

/**
 * The {@link TrackingDefinitionRegistry} provides and merges the tracking settings of different providers together.
 * <p>
 * The providers manage the individual setting either natively (TypeSystem) or also from the application context.
 */
public interface TrackingDefinitionRegistry {


    /**
     * Type codes with at least one tracked attribute, merged across all providers.
     */
    Set<String> getTrackedTypeCodes();

    boolean isTypeTracked(String typeCode);

    Set<String> getTrackedAttributes(String typeCode);

    Set<String> getTrackedTransitiveAttributes(String typeCode);


}
