package com.calvitro.kernel.services.migration;

import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

import java.util.List;

/**
 * Service responsible for inspecting database for schema changes, calling update deployment scripts,
 * and dropping useless columns after migration
 */
public interface SchemaTransformationService {

    //get the deployed TS
    public TypeSystem getDeployedTypeSystem(PersistenceEngine engine);

    //get the current TS
    public TypeSystem getCurrentTypeSystem(PersistenceEngine engine);

    //obtain a list of update deployment changes
    public List<TypeSystemChange> getTypeSystemChanges(PersistenceEngine engine);

    /* These functions execute DB update deployment EXPAND/SHRINK steps */
    //expand the DB to support new types, with additional fields
    public void expandSchema(PersistenceEngine engine, List<TypeSystemChange> changes);

    //remove deleted types and renamed types from the schema. Only the new Typesystem is now supported on the DB
    public void shrinkSchema(PersistenceEngine engine, List<TypeSystemChange> changes);

    //obtain the expand script without executing it
    public String getExpandSchemaScript(PersistenceEngine engine, List<TypeSystemChange> changes);

    //obtain the shrink script without executing it
    public String getShrinkSchemaScript(PersistenceEngine engine, List<TypeSystemChange> changes);
}
