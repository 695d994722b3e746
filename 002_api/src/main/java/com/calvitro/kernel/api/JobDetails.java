package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * The details of a scheduled job.
 *
 */
public interface JobDetails {

    /**
     * Returns the unique name of this job within the respective tenant.
     *
     * @return the name of the job
     */
    String getJobName();

    /**
     * Returns the tenant in which context this job instance will be executed.
     *
     * @return the tenantid of the job or <code>null</code> if it has no tenant assigned
     */
    String getTenant();

    /**
     * Returns the parameters specified for this job.
     *
     * @return a {@link java.io.Serializable} object contain the parameters for this job
     */
    Serializable getJobParams();

    /**
     * The cron schedule under which this job is executed periodically. <code>null</code> means that it will be executed once, either immediately or when specified by a start date.
     *
     * @return a String describable the job schedule in the Cron 4J scheduler format.
     */
    String getCronExpression();

    /**
     * The kernel worker that is actually doing the work for this job.
     *
     * @return a {@link com.calvitro.kernel.api.Worker}
     */
    Worker getWorker();

    /**
     * Returns true the worker bean for this job is published to the frontend via registry to allow the frontend cluster to invoke the worker directly. If this job does not provide a
     * bean name then this method must return false.
     *
     * @return whether the worker is registered on startup
     */
    boolean isRegisterOnStartup();

    /**
     * Returns the job scope.
     *
     * @return a {@link com.calvitro.kernel.api.JobTenantScope}
     */
    JobTenantScope getScope();
}
