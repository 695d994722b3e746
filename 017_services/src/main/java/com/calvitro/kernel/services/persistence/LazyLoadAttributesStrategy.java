package com.calvitro.kernel.services.persistence;

import java.util.Set;

/**
 * Implementors have control with which of attributes specified entity should be loaded lazily.
 * 
 */
public interface LazyLoadAttributesStrategy {

    /**
     * Return null - optimistic loading All attributes will be evaluated lazily). Return empty Set - loads virtual
     * flat-typed attributes (atomics/blobs) Return Set with attribute names - loading of attributes with matching names
     * will be triggered eagerly.
     * 
     * @param typeCode
     *            type name of entity.
     */
    Set<String> getAttributes(String typeCode);

}
