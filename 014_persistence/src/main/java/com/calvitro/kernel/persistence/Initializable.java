package com.calvitro.kernel.persistence;

import java.util.Set;

/**
 * PersistenceEngines implementing the Initializable interface
 * offer integration with a set of utility Initializers by providing 
 * methods of initializing the persistence storage. 
 * 
 *
 */
public interface Initializable extends PersistenceEngineManagement {

    /**
     * Ensures that the required structures from a contextual system have been initialized in the
     * persistence layer.
     * 
     * @param systemNames The required contextual systems to be initialized.
     * 
     * @throws com.calvitro.kernel.api.exceptions.SystemException in case the operation fails.
     */
    void initializeSystem(Set<String> systemNames);

    /**
     * Ensures that the required structures from a set of contextual system and extensions
     * have been initialized for the provided tenants to the persistence layer.
     * A method meant to be used when prior schema and tenant information is known.
     * 
     * @param tenants The required tenants to be initialized.
     * @param extensions The set of required extensions to be initialized.
     * 
     * @throws com.calvitro.kernel.api.exceptions.SystemException in case the operation fails.
     */
  void initializeTenants(Set<String> tenants, Set<String> extensions);

    /**
     * Check if the database is initialized 
     * @return true if the database is initialized
     */
    boolean isInitialized();

    /**
     * Remove tenants from the persistence engine
     * 
     * @param tenants Set of tenants to be removed
     * @param schemas Set of schemas available
     */
    void removeTenants(Set<String> tenants, Set<String> schemas);

    /**
     * Cleans records from the persistence engine
     * 
     * @param toBeCleared Systems to be cleaned
     */
	void cleanSystem(final Set<String> toBeCleared);
}
