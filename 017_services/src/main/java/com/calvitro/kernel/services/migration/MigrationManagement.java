package com.calvitro.kernel.services.migration;

/**
 * Management/API to manage migration
 */
public interface MigrationManagement {

    /**
     * To be called during update deployment (aka after init deploy while executing update)<br><br>
     * 1- Computes the schema changes between current typesystem and target typesystem<br>
     * 2- Expands the schema so that both the old and new schema work at the same time<br>
     * 3- Add the new type system to the DB<br>
     * 4- Enables multi-version support (can only be disabled using {@link #cleanSchema()})
     */
    public void expandSchema();

    /**
     * To be called after the expand and update startup are run, once data migration process has started<br>
     * This enable multi version in the cluster, and run the data migration
     */
    public void migrateData();

    /**
     * To be called after expand and update startup but from *within an asynchronous job*.<br>
     * This is a blocking call that will run the migration process on the current JVM.
     */
    public void migrateDataSynchronously();

    /**
     * @return true if migrateDataSynchronously is running
     */
    public boolean isMigrationRunning();

    /**
     * To be called after the migration is run and all nodes are updated
     * <p>
     * 1- Reduces the schema (actually removing columns) so that only the new schema works<br>
     * 2- Overwrites the saved type system with the current one<br>
     * 3- Disables multi version support<br>
     * This command sends an event so that other versions are not allowed to run anymore
     */
    public void cleanSchema();


    /**
     * Publishes a block event for the current application version without changing the schema.
     */
    public void blockOtherVersions();


    /**
     * Get the expand script for display. Use expandSchema function to execute it.
     */
    public String getExpandSchemaScript();

    /**
     * Get the shrink script for display. Use cleanSchema function to execute it.
     */
    public String getCleanSchemaScript();

}
