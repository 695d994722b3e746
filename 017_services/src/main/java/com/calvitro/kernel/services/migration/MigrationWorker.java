package com.calvitro.kernel.services.migration;

import com.calvitro.kernel.api.AbstractJob;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.JobWorkerBean;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Required;

/**
 * This class will be run by the job scheduler to launch data migration in a separate thread.
 * This starts the logic to migrate the data
 */
public class MigrationWorker extends AbstractJob implements JobWorkerBean {

    private static final long serialVersionUID = -6100143856196806747L;
    private static final String JOBNAME = "hybris_data_migration_job";


    /**
     * Transient: it is not serialized with the job, so a deserialized worker has no service until
     * setMigrationService is called again.
     */
    private transient MigrationService migrationService;
    private String beanName;


    /**
     * No tenant scope, so the migration callbacks run outside any tenant.
     */
    public MigrationWorker() {
        super(JOBNAME, JobTenantScope.NO_TENANT, null); //no tenant for all migration callback
    }

    /**
     * With DefaultMigrationService this blocks until all callbacks finish, or returns at once if a
     * migration is already running.
     */
    @Override
    public void execute(Serializable params) {
        migrationService.migrateDataSynchronously();
    }

    @Override
    public void setBeanName(String name) {
        beanName = name;
    }

    @Override
    public String getBeanName() {
        return beanName;
    }

    @Required
    public void setMigrationService(MigrationService migrationService) {
        this.migrationService = migrationService;
    }
}
