package com.calvitro.kernel.persistence.initialization;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.core.io.Resource;

/**
 * Creates tenant databases, loads data into them, updates their schemas and removes them. Tenants
 * are identified by name.
 */
public interface InitializationService {

    void initializeSystem();

    /**
     * Create the database(s) for the specified tenants .
     *
     * @param tenants the tenants
     */
    void createTenants(Set<String> tenants);

    /**
     * Single-tenant form of createTenants that leaves an already existing tenant in place.
     */
    void createTenantIfNotExist(String tenantName);

    /**
     * Force an import if no import was ever executed on this database.
     *
     * @param tenantName
     */
    void loadEssentialData(String tenantName);

    /**
     * Takes a single tenant name, like loadEssentialData.
     */
    void loadProjectData(String tenantName);
    /**
     * Load the provided data files into the database.
     *
     * @param files
     * @param tenantName
     */
    void loadData(List<Resource> files, String tenantName);

    /**
     * Delete the database(s) for the specified tenants. Any existing data will be lost !!!
     *
     * @param tenants the tenants
     */
    void removeTenants(Set<String> tenants);

    /**
     * Update version information for all tenants if schema is up to date, throws an exception otherwise.
     *
     */
    void updateVersionOnly();
    
    /**
     * Update the schemas of all tenants.
     *
     */
    void update();

    /**
     * @return the required schema changes to update existing persistence layers to keep in sync the current type system
     */
    String getRequiredSchemaChanges();

    /**
     * Returns a set of all tenants for which the patform is initialized, e.g. tenant data has been imported.
     * This does not include potential empty databases for not initialized tenants.
     *
     * @return the set of tenant names for which the platform is initialized
     */
    Set<String> getInitializedTenants();

    boolean isUpToDate();

    /**
     * Check whether any updates to the schema need to be performed.
     *
     * @return true, if a schema update is required.
     */
    boolean isBlocked();

    boolean isInitialized();

    Collection<String> getUpToDateVersions();

    void setTenantNameRegexPattern(String tenantNameRegexPattern);

    boolean isOnlyCurrentVersionInitialized();
}
