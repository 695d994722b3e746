package com.calvitro.kernel.services.migration;

import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.KernelBlockEvent;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.api.MigrateDataCallback;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.initialization.AppVersionProvider;
import com.calvitro.kernel.services.migration.scheduler.LocalJobSchedulerService;
import com.calvitro.kernel.services.migration.validation.MigrationValidationReport;
import com.calvitro.kernel.services.migration.validation.MigrationValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.OrderComparator;

/**
 * Migration Service Implementation
 * <p>
 * This service is responsible for processing a list of {@link MigrateDataCallback} after update deployment is over
 * and update startup is done. It allows multiple application versions
 * to coexist during the update process, and publishes a {@link KernelBlockEvent} for the current version
 * once the schema has been cleaned.
 */
@NotThreadSafe
public class DefaultMigrationService implements MigrationService, MigrationManagement, InitializingBean {

    private SchemaTransformationService schemaTransformation;
    private PersistenceConfiguration persistenceConfiguration;
    private JobSchedulerService jobSchedulerService;
    private MigrationWorker migrationWorker;
    private EventService eventService;
    private AppVersionProvider appVersionProvider;
    private MigrationValidator migrationValidator;
    private List<MigrateDataCallback> migrationCallbacks;
    private volatile boolean migrationEnabled;
    private volatile boolean dataMigrationInProgress;


    private static final Logger LOG = LoggerFactory.getLogger(DefaultMigrationService.class);

    /**
     * The flag is set before any engine is expanded and stays set if an expansion throws. The
     * up-to-date event is published only after every engine succeeded. Each engine needs a saved
     * version that differs from the current one, or a SystemException ends the loop. With a validator
     * set, every engine's changes are checked first: a restricted change refuses the expansion with a
     * ServiceException before the flag is set or any engine is touched.
     */
    @Override
    public void expandSchema() {
        if (migrationValidator != null) {
            for (PersistenceEngine engine : persistenceConfiguration.getConfiguredEngines()) {
                MigrationValidationReport report = migrationValidator.checkMigration(
                        schemaTransformation.getDeployedTypeSystem(engine), schemaTransformation.getCurrentTypeSystem(engine));
                if (report.isInvalid()) {
                    throw new ServiceException("Migration refused by validation: " + report.getInvalidChanges());
                }
            }
        }
//      Enable migration. this does not migrate data, it only flags that a migration is under way
        migrationEnabled = true;

        //for each engine, we need to obtain the type system, then extend the schema
        Collection<PersistenceEngine> configuredEngines = persistenceConfiguration.getConfiguredEngines();
        for (PersistenceEngine engine : configuredEngines) {
            schemaTransformation.expandSchema(engine, schemaTransformation.getTypeSystemChanges(engine));
        }

        //notify the system that the kernel is up to date
        eventService.publishEvent(new KernelUpToDateEvent(this, appVersionProvider.getCurrentVersion()),true);
    }

    /**
     * Read-only: nothing runs against the database. The output has one section per engine, headed
     * by its class name. With no engines it is an empty string.
     */
    @Override
    public String getExpandSchemaScript() {
        //for each engine, we need to obtain the type system, then build the expand script
        StringBuilder stringBuilder = new StringBuilder();
        Collection<PersistenceEngine> configuredEngines = persistenceConfiguration.getConfiguredEngines();
        for (PersistenceEngine engine : configuredEngines) {
            stringBuilder.append("### Expand script for : ").append(engine.getClass().getName()).append("\n");
            stringBuilder.append(schemaTransformation.getExpandSchemaScript(engine, schemaTransformation.getTypeSystemChanges(engine)));
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * The flag is set before the job is scheduled, so multi-version support is on even if
     * scheduling fails.
     */
    @Override
    public void migrateData() {
        //Enable multi-version support
        migrationEnabled = true;
        //start the migration worker which will execute migrateDataSynchronously() through the scheduler
        startMigrationJob();
    }

    @Override
    public boolean isMigrationRunning() {
        return dataMigrationInProgress;
    }

    @Override
    public String getCleanSchemaScript() {
        //for each engine, we need to obtain the type system, then build the shrink script
        StringBuilder stringBuilder = new StringBuilder();
        Collection<PersistenceEngine> configuredEngines = persistenceConfiguration.getConfiguredEngines();
        for (PersistenceEngine engine : configuredEngines) {
            stringBuilder.append("### Shrink script for : ").append(engine.getClass().getName()).append("\n");
            stringBuilder.append(schemaTransformation.getShrinkSchemaScript(engine, schemaTransformation.getTypeSystemChanges(engine)));
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    @Override
    public void cleanSchema() {
        //for each engine, we need to obtain the type system, then shrink the schema
        Collection<PersistenceEngine> configuredEngines = persistenceConfiguration.getConfiguredEngines();
        for (PersistenceEngine engine : configuredEngines) {
            schemaTransformation.shrinkSchema(engine, schemaTransformation.getTypeSystemChanges(engine));
        }
        // Cleared only after every engine was shrunk. If a shrink throws, multi-version support
        // stays on and no block event is sent.
        migrationEnabled = false;
        //Send kernel block event
        blockOtherVersions();
    }

    @Override
    public void startMigrationJob() {
        jobSchedulerService.runOnce((JobDetails) migrationWorker);
    }

    /**
     * Runs every callback in the calling thread. The check-and-set under the lock lets only one
     * run proceed. A concurrent or nested call returns at once without waiting.
     */
    @Override
    public void migrateDataSynchronously() {
        //we don't want two migration tasks running in parallel
        synchronized (this) {
            if (dataMigrationInProgress) {
                return;
            }

            dataMigrationInProgress = true;
        }

        try {
            // With no callbacks set, a run only sets and clears the flag.
            if (migrationCallbacks != null) {
                for (MigrateDataCallback migrationCallback : migrationCallbacks) {
                    migrationCallback.migrateData();
                }
            }
        } finally {
            // Cleared even when a callback throws, so a later run can start. The exception still
            // propagates, and the remaining callbacks are skipped.
            dataMigrationInProgress = false;
        }

    }

    @Override
    public void blockOtherVersions() {
        AppVersion current = appVersionProvider.getCurrentVersion();
        eventService.publishEvent(new KernelBlockEvent(this,
                                                      current.getGroupId(),
                                                      current.getArtifactId(),
                                                      current.getVersion()),true);
    }

    @Required
    public void setExpansionService(SchemaTransformationService expansionService) {
        this.schemaTransformation = expansionService;
    }

    @Required
    public void setPersistenceConfiguration(PersistenceConfiguration persistenceConfiguration) {
        this.persistenceConfiguration = persistenceConfiguration;
    }

    @Required
    public void setMigrationWorker(MigrationWorker migrationWorker) {
        this.migrationWorker = migrationWorker;
    }

    public void setJobSchedulerService(final JobSchedulerService jobSchedulerService) {
        this.jobSchedulerService = jobSchedulerService;
    }

    public void updateMigrationStatus(boolean enabled) {
        this.migrationEnabled = enabled;
    }

    public boolean isMigrationEnabled() {
        return migrationEnabled;
    }

    /**
     * Copies the list so sorting leaves the caller's list untouched. OrderComparator puts lower
     * order values first and callbacks without an order last. A null argument throws here.
     */
    public void setMigrationCallbacks(List<MigrateDataCallback> migrationCallbacks) {
        this.migrationCallbacks = new ArrayList<>(migrationCallbacks);
        Collections.sort(this.migrationCallbacks, new OrderComparator());
    }

    @Required
    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    @Required
    public void setAppVersionProvider(AppVersionProvider appVersionProvider) {
        this.appVersionProvider = appVersionProvider;
    }

    public void setMigrationValidator(MigrationValidator migrationValidator) {
        this.migrationValidator = migrationValidator;
    }

    /**
     * Runs after injection, so jobSchedulerService is never null once the bean is initialised. The
     * local fallback is what startMigrationJob then uses.
     */
    @Override
    public void afterPropertiesSet() {
        if (jobSchedulerService == null) {
            //No scheduler injected: fall back to the local one
            LOG.warn("Job scheduler not available. Cannot run tasks asynchronously.");
            jobSchedulerService = new LocalJobSchedulerService();
        }
    }
}
