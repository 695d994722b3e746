package com.calvitro.kernel.services.migration.impl;

import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.api.SchemaChangedEvent;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.migration.Migrateable;
import com.calvitro.kernel.services.migration.SchemaTransformationService;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemComparer;

import java.util.List;

import org.springframework.beans.factory.annotation.Required;

/**
 * Service responsible for inspecting database for schema changes, calling update deployment scripts,
 * and dropping useless columns after migration
 */
public class DefaultSchemaTransformationService implements SchemaTransformationService {

    private TypeSystemComparer typeSystemComparator;
    private MigrationTypeSystemResolver typeSystemResolver;
    private EventService eventService;


    /**
     * @param engine this is the engine
     * @return the TS from the engine's previous version (saved in the DB)
     */
    @Override
    public TypeSystem getDeployedTypeSystem(PersistenceEngine engine) {
        return typeSystemResolver.getSavedTypeSystemForEngine(engine);
    }

    /**
     * @param engine this is the engine
     * @return the TS from the engine's current version
     */
    @Override
    public TypeSystem getCurrentTypeSystem(PersistenceEngine engine) {
        return typeSystemResolver.getCurrentTypeSystemForEngine(engine);
    }

    /**
     * @param engine this is the engine
     * @return the sequence of changes indicating what to do to migrate from saved TS to current TS
     */
    @Override
    public List<TypeSystemChange> getTypeSystemChanges(PersistenceEngine engine) {
        return typeSystemComparator.compareTypeSystems(getDeployedTypeSystem(engine), getCurrentTypeSystem(engine));
    }

    /**
     * @param engine this is the engine responsible for storing the type info
     * @param changes the list of changes to apply
     * This function executes the expand step for update deployment
     */
    @Override
    public void expandSchema(PersistenceEngine engine, List<TypeSystemChange> changes) {

        // Engines that are not Migrateable are skipped silently: no schema change, no version
        // record and no event. The database change runs before the version record is written, so
        // if it throws, no record is added and no event is sent. Here the record is added, unlike
        // shrinkSchema, which overwrites it.
        if (engine instanceof Migrateable) {
            //first, we change the database
            ((Migrateable) engine).extendSchema(getDeployedTypeSystem(engine), changes);
            //then we record the current schema version for the engine
            typeSystemResolver.getSchemaVersionService().addSchemaVersion(engine, typeSystemResolver.getCurrentVersionInfoMapForEngine(engine));

            //notify the system that types have changed
            eventService.publishEvent(new SchemaChangedEvent(this));
        }
    }

    /**
     * @param engine  this is the engine responsible for storing the type info
     * @param changes the list of changes to apply
     * This function returns the expand script for update deployment
     */
    @Override
    public String getExpandSchemaScript(PersistenceEngine engine, List<TypeSystemChange> changes) {

        // The deployed type system is read again here, so changes should come from
        // getTypeSystemChanges for the same engine. Engines that are not Migrateable get a '#'
        // comment line instead of a script, so the combined output still lists them.
        if (engine instanceof Migrateable) {
            return ((Migrateable) engine).getExtendSchemaScript(getDeployedTypeSystem(engine), changes);
        } else {
            return "# engine schema cannot be automatically migrated";
        }
    }

    /**
     * @param engine  this is the engine responsible for storing the type info
     * @param changes the list of changes to apply
     * This function executes the shrink step for update deployment.
     */
    @Override
    public void shrinkSchema(PersistenceEngine engine, List<TypeSystemChange> changes) {
        // The deployed type system is looked up again before shrinking and must still differ from
        // the current one. Otherwise SystemException is thrown before the database is touched.
        if (engine instanceof Migrateable) {
            //first, we change the database
            ((Migrateable) engine).shrinkSchema(getDeployedTypeSystem(engine), changes);
            //then we overwrite the saved schema version with the current one
            typeSystemResolver.getSchemaVersionService().overwriteSchemaVersion(engine, typeSystemResolver.getCurrentVersionInfoMapForEngine(engine));

            //notify the system that types have changed
            eventService.publishEvent(new SchemaChangedEvent(this));
        }
    }

    /**
     * @param engine  this is the engine responsible for storing the type info
     * @param changes the list of changes to apply
     * This function returns the shrink script for update deployment.
     */
    @Override
    public String getShrinkSchemaScript(PersistenceEngine engine,List<TypeSystemChange> changes) {

        if (engine instanceof Migrateable) {
            return ((Migrateable) engine).getShrinkSchemaScript(getDeployedTypeSystem(engine), changes);
        } else {
            return "# engine schema cannot be automatically migrated";
        }
    }

    @Required
    public void setTypeSystemComparator(TypeSystemComparer typeSystemComparator) {
        this.typeSystemComparator = typeSystemComparator;
    }

    @Required
    public void setTypeSystemResolver(MigrationTypeSystemResolver typeSystemResolver) {
        this.typeSystemResolver = typeSystemResolver;
    }

    @Required
    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

}
