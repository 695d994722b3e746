package com.calvitro.kernel.services.migration;

/**
 * Service interface for online patch migration
 */
public interface MigrationService {

    /**
     * Runs the data migration in the calling thread.
     */
    void migrateDataSynchronously();

    /**
     * This command will start {@link #migrateDataSynchronously()} in async mode (via a job)
     */
    void startMigrationJob();

}
