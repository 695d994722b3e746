package com.calvitro.kernel.services.tracking;

import java.util.Set;

/**
 * Supplies tracking settings for types and their attributes. The {@link TrackingDefinitionRegistry} merges the
 * settings of all providers together.
 *
 * The providers manage the individual setting either natively (TypeSystem) or also from the application context.
 */
public interface TrackingDefinitionProvider {


    /**
     * The registry asks for attributes only for the type codes returned here.
     */
    Set<String> getTrackedTypeCodes();

    Set<String> getTrackedAttributes(String typeCode);

    Set<String> getTrackedTransitiveAttributes(String typeCode);


}
