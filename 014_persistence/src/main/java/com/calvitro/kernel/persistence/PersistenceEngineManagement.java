package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.Operator;

/**
 * Persistence Engine Initialization Management
 */
public interface PersistenceEngineManagement {

    boolean isAvailable();

    /**
     * Use this API to close the persistence, providing for possible cleanup operations.
     */
    void close();

    /**
     * Overloaded by argument type: one answers for an EngineFeature, the other for an Operator.
     */
    boolean supports(EngineFeature feature);

    boolean supports(Operator operator);

}
