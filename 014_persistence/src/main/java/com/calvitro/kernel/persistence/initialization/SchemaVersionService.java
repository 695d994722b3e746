package com.calvitro.kernel.persistence.initialization;

import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.VersionInfo;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.utils.DomainExtension;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Service to retrieve and update the version information stored in the persistence layer.
 */
public interface SchemaVersionService {

    /**
     * Removes all types in version information and adds given version information
     *
     * @param engine
     * @param versionInfo the version information of the currently running platform instance.
     */
    void overwriteSchemaVersion(PersistenceEngine engine, VersionInfo versionInfo);

    /**
     * @param engine
     * @param versionInfo the version information of the currently running platform instance.
     */
    void addSchemaVersion(PersistenceEngine engine, VersionInfo versionInfo);

    /**
     * The second argument is a PersistenceEngine, the same kind of value the other methods take as
     * engine, despite its name.
     */
    void updateInitializedTenants(Set<String> tenants, PersistenceEngine configuration);

    /**
     * Works on tenant names for one engine, like updateInitializedTenants.
     */
    void removeTenants(Set<String> tenants, PersistenceEngine engine);

    /**
     * Return the set of tenants for which the platform is fully initialized.
     *
     * @param engine
     * @return the set of initialized tenants
     */
    Set<String> getInitializedTenants(PersistenceEngine engine);

    /**
     * @param engine
     * @return the version information stored in the relational schema of the given persistence engine
     */
    Collection<VersionInfo> readSchemaVersionInfo(PersistenceEngine engine);

    /**
     * Build a map of current version information for all persistence engines of a configuration.
     * Every persistence engine gets a version information object that contains type and enum informations for all domain extensions that are
     * supported by this engine.
     *
     * @param domainExtensions
     * @param configuration
     * @return a map from persistence engine to version info
     */
    Map<PersistenceEngine, VersionInfo> createCurrentVersionInfoMap(Collection<? extends DomainExtension> domainExtensions, PersistenceConfiguration configuration);

    /**
     * @param actual
     * @param expected
     * @return true if the actual version information matches the expected
     */
    boolean isUpToDate(VersionInfo actual, VersionInfo expected);

    /**
     * Accepts any VersionInfo, such as one from readSchemaVersionInfo or from
     * createCurrentVersionInfoMap.
     */
    TypeSystem readTypeSystem(VersionInfo versionInfo);
}
