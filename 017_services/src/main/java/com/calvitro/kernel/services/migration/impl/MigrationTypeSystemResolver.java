package com.calvitro.kernel.services.migration.impl;

import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.VersionInfo;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.initialization.SchemaVersionService;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * Resolves the saved and current type systems of each persistence engine
 */
public class MigrationTypeSystemResolver implements InitializingBean {

    private SchemaVersionService schemaVersionService;
    private ClassPathTypeSystemReader typeSystemReader;
    private PersistenceConfiguration persistenceConfiguration;

    private Map<PersistenceEngine, VersionInfo> currentVersionInfoMap;

    /**
     * Built once at startup. Engines not configured by then have no entry, and lookups for them
     * return null.
     */
    @Override
    public void afterPropertiesSet() {
        // get the current version info map
        currentVersionInfoMap = schemaVersionService.createCurrentVersionInfoMap(typeSystemReader.getExtensions(), persistenceConfiguration);
    }

    /**
     * @return the saved type system that we are currently updating from
     */
    public TypeSystem getSavedTypeSystemForEngine(PersistenceEngine engine) {
        //the type system to move from is the first type system in the DB with a different version than the current one
        // we use the version infos to determine that
        Collection<VersionInfo> savedVersionForEngine = schemaVersionService.readSchemaVersionInfo(engine);

        // The engine must have an entry in the map built at startup, or this dereference fails
        // with a NullPointerException.
        AppVersion currenAppVersion = currentVersionInfoMap.get(engine).getVersion();

        // Returns the first record, in the order read, with the same group and artifact but
        // another version. Example: current g:a:2 with saved g:a:2 and g:a:1 yields the g:a:1 type
        // system, and records of other artifacts are ignored. If only g:a:2 is saved,
        // SystemException is thrown.
        for(VersionInfo info : savedVersionForEngine) {
            AppVersion appVersion = info.getVersion();

            if(appVersion.getGroupId().equals(currenAppVersion.getGroupId()) &&
               appVersion.getArtifactId().equals(currenAppVersion.getArtifactId()) &&
              !appVersion.getVersion().equals(currenAppVersion.getVersion())) {

                // return this typesystem !
                return schemaVersionService.readTypeSystem(info);
            }
        }

        //no saved version found different than the current one. This can mean that all versions were mixed up, or that version change didn't happen
        throw new SystemException("Application version did not change. Unable to update : " + currenAppVersion);
    }

    /**
     * @return the type system of the current version that we are updating to
     */
    public TypeSystem getCurrentTypeSystemForEngine(PersistenceEngine engine) {
        VersionInfo currentVersionForEngine = currentVersionInfoMap.get(engine);
        return schemaVersionService.readTypeSystem(currentVersionForEngine);
    }

    @Required
    public void setSchemaVersionService(SchemaVersionService schemaVersionService) {
        this.schemaVersionService = schemaVersionService;
    }

    public SchemaVersionService getSchemaVersionService() {
        return schemaVersionService;
    }

    @Required
    public void setTypeSystemReader(ClassPathTypeSystemReader typeSystemReader) {
        this.typeSystemReader = typeSystemReader;
    }

    @Required
    public void setPersistenceConfiguration(PersistenceConfiguration persistenceConfiguration) {
        this.persistenceConfiguration = persistenceConfiguration;
    }

    /**
     * Returns null for an engine without an entry in the map.
     */
    public VersionInfo getCurrentVersionInfoMapForEngine(PersistenceEngine engine) {
        return currentVersionInfoMap.get(engine);
    }
}
