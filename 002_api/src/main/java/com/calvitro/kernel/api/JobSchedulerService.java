package com.calvitro.kernel.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * Central service with which {@link Worker}s can be scheduled to run. All jobs are stored in the kernel and survive restarts of the cluster. If a job instance is already
 * running, but another job instance with the same name is submitted, then the old job instance will be deleted first.
 *
 * Tenancies: <br>
 * A tenant is expressed by a string of characters, the tenantid. If a tenant string is provided, then the job will get the context of this tenant when executed (defaulting to the
 * default tenant if <code>null</code> is provided). If the {@link com.calvitro.kernel.api.JobTenantScope} of a job is specified as {@link JobTenantScope#ALL_TENANT} it will
 * be executed with the frontend tenant for all tenants known to the frontend cluster.
 *
 * Job persistence: <br>
 * All jobs are stored in the kernel and survive the restart of the cluster.
 *
 * How does job scheduling work? <br>
 * <ul>
 * <li>creating a job: A new job will be created if a job with the same job name did not exist.
 * <li>running a job: A job will be run if it's starting date has passed. A job will only ever be run on one cluster node.
 * </ul>
 *
 *
 */
public interface JobSchedulerService extends InitAware {

    /**
     * Schedules the job to run on a cron style schedule. If a job with the same name is already scheduled in the same tenant then it is replaced. If the job is unsuccessful it will
     * be replaced by the system.
     *
     * @param job
     *            a {@link JobDetails} object contains the job information and worker
     * @return the submitted {@link JobDetails}
     */
    JobDetails scheduleJob(JobDetails job);

    /**
     * Schedules the job to run on a cron style schedule. If a job with the same name is already scheduled in the same tenant then it is replaced. If the job is unsuccessful it will
     * be replaced by the system.
     *
     * @param job
     *            a {@link JobDetails} object contains the job information and worker
     * @param tenant
     *            a {@link String} contains the tenant id this specific job will be used, the tenant of the jobDetails will be ignored if this parameter presents, if null is
     *            specified, default tenant will be used.
     * @return the submitted {@link JobDetails}
     */
    JobDetails scheduleJob(JobDetails job, String tenant);

    /**
     * Schedule a Cron4J job.
     *
     * @param worker
     *            the {@link Worker} that will do the actual work
     * @param tenant
     *            the tenantid in which this job should run.
     * @param jobName
     *            the unique name for this job
     * @param cron
     *            the Cron4J scheduling schema (at which time of the day should this job run, not the starting date)
     * @param startParams
     *            optional parameters that will be provided with the execution context of the job.
     * @return the submitted job
     */
    JobDetails scheduleJob(Worker worker, String tenant, String jobName, String cron, Serializable startParams);

    /**
     * Schedule a normal time based job.
     *
     * @param worker
     *            the {@link Worker} that will do the actual work
     * @param tenant
     *            the tenantid in which this job should run.
     * @param jobName
     *            the unique name for this job
     * @param startParams
     *            optional parameters that will be provided with the execution context of the job.
     *
     * @return the submitted job
     */
    JobDetails scheduleJob(final Worker worker, final String tenant, final String jobName, final Serializable startParams);

    /**
     * Schedule an normal non parameterized time based job.
     *
     * @param worker
     *            the {@link Worker} that will do the actual work
     * @param tenant
     *            the tenantid in which this job should run.
     * @param jobName
     *            the unique name for this job
     *
     * @return the submitted job
     */
    JobDetails scheduleJob(Worker worker, String tenant, String jobName);

    /**
     * Submit a {@link JobDetails} object to be executed only once. If a job with the same name is already scheduled in the same tenant then it is replaced. If the job is
     * unsuccessful it will be replaced by the system.
     *
     * @param job
     *            a {@link JobDetails} must not eb null.
     * @return an object matching the one submitted. Returns null if it was not scheduled, e.g. if started is "in the past"
     */
    JobDetails runOnce(JobDetails job);

    /**
     * Schedule a job with given starting time. If a job with the same name is already scheduled in the same tenant then it is replaced. If the job is unsuccessful it will be
     * replaced by the system.
     *
     * @param job
     *            the {@link JobDetails} what to run
     * @param start
     *            when to run (and respect the cron schedule in the job (if present). <br>
     *            <ul>
     *            <li>null: start immediately
     *            <li>past date: start immediately
     *            <li>future date: start after start date
     *            </ul>
     *            <br>
     *
     *
     * @return the submitted {@link JobDetails}
     */
    JobDetails scheduleJob(JobDetails job, Date start);

    /**
     * Schedule a job to run in a specific tenant with a startParams. The job may have a cron schedule associated further limiting it's time based schedule. If a job with the same
     * name is already scheduled in the same tenant then it is replaced. If the job is unsuccessful it will be replaced by the system.
     *
     * @param worker
     *            the {@link Worker} that will run when the time is right
     * @param start
     *            the date when the job should initially be run (and take into account the cron expression).
     * @param tenant
     *            in which tenant should this job run. If the job scope is {@link JobTenantScope#ALL_TENANT} then this tenant will be used to create a fronstend context, but the
     *            job will run for all tenants known to the frontend cluster.
     * @param jobName
     *            the unique name of the job within a tenant.
     * @param startParams
     *            can pass in some startup parameters to initialize the working thread context. May be <code>null</code>.
     * @return a {@link JobDetails} of the created job. Returns null if it was not scheduled, e.g. if started is "in the past"
     */
    JobDetails scheduleJob(final Worker worker, final String tenant, final String jobName, final Date start, final Serializable startParams);

    /**
     * Schedule a job to start immediately in a specific tenant with a startParams. The job may have a cron schedule associated further limiting it's time based schedule. If a job
     * with the same name is already scheduled in the same tenant then it is replaced. If the job is unsuccessful it will be replaced by the system.
     *
     * @param worker
     *            the {@link Worker} that needs to do something right now.
     * @param start
     *            the date when the job should initially be run (and take into account the cron expression).
     * @param tenant
     *            in which tenant should this job run. If the job scope is {@link JobTenantScope#ALL_TENANT} then this tenant will be used to create a frontend context, but the job
     *            will run for all tenants known to the frontend cluster.
     * @param startParams
     *            can pass in some startup parameters to initialize the working thread context. May be <code>null</code>.
     * @return the submitted job
     */
    JobDetails scheduleJob(Worker worker, String tenant, Date start, Serializable startParams);

    /**
     * Schedule an non-parameterized cron-4j job on a starting with given date in a specific tenant. If a job with the same name is already scheduled in the same tenant then it
     * is replaced. If the job is unsuccessful it will be replaced by the system.
     *
     * @param worker
     *            the {@link Worker} that will do the actual work
     * @param start
     *            the date when the job should initially be run (and take into account the cron expression).
     * @param tenant
     *            the tenantid in which this job should run.
     * @return the submitted job
     */
    JobDetails scheduleJob(Worker worker, String tenant, Date start);

    /**
     * Schedules a parameterized job worker immediately for execution.
     *
     * @param worker
     *            the worker instance to be executed in the backend.
     * @param params
     *            the parameters to be passed to the job's execution context.
     * @return the submitted job
     */
    JobDetails runOnce(Worker worker, Serializable params);

    /**
     * Schedules a job immediately for execution.
     *
     * @param worker
     *            for backend execution
     * @return the submitted job
     */
    JobDetails runOnce(Worker worker);

    /**
     * Removes the given {@link JobDetails} from the database if it exists.
     *
     * @param job
     *            see {@link JobDetails}
     * @return <code>true</code> if an existing {@link JobDetails} was removed
     */
    boolean delete(JobDetails job);

    /**
     * Pauses this job. If this job is currently not running it will be paused so that it does not start on it's scheduled time. If you want to prevent this job from being
     * scheduled again then use {@link #pauseCurrentExecutionIfAny(JobDetails)}. In both cases please note that this life-cycle method may take longer than desired to act in
     * order to avoid that the scheduler on another cluster node picks up this job. Also note that only the {@link JobWorker} can decide to prematurely end an execution (e.g. if a
     * long running job has not performed enough work) using {@link JobContext#isPaused()}.
     *
     * @param job
     *            the {@link JobDetails} to pause.
     */
    void pause(JobDetails job);

    /**
     * Resume the specified job so that it is again scheduled on it trigger time.
     *
     * @param job
     *            the {@link JobDetails} to be resumed.
     */
    void resume(JobDetails job);

    /**
     * Returns the details about the job with given name in the given tenant.
     *
     * @param tenant
     *            The name of the tenant
     * @param name
     *            the name of the job
     * @return the {@link JobDetails}
     */
    JobDetails get(String tenant, String name);

    /**
     * Returns the details of the job with given name.
     *
     * @param name
     *            of a job. May be null,
     * @return the job if present. Never null.
     */
    JobDetails get(String name);

    /**
     * Returns all job details of the given tenant.
     *
     * @param tenant
     *            The name of the tenant
     * @return unmodifiable collection of all jobs of the tenant.
     */
    Collection<JobDetails> getAll(String tenant);

    /**
     * Returns all job details from all tenants.
     *
     * @return unmodifiable collection of all jobs.
     */
    Collection<JobDetails> getAll();

    /**
     * Marks the current execution of this job as to be paused, so that the {@link JobContext} is flagged with this property immediately. This is currently not supported on the
     * frontend cluster.
     *
     * @param jobDetails
     *            The job for which the current execution should be paused.
     * @return <code>true</code> if the job can currently be found and paused.
     */
    boolean pauseCurrentExecutionIfAny(JobDetails jobDetails);

    /**
     * Returns the latest status set on a {@link JobContext}.
     *
     * @param jobDetails
     *            The {@link JobDetails} of the job
     * @return the {@link String}, null if not available
     */
    Serializable getStatus(JobDetails jobDetails);

    /**
     * Returns the latest status of the given job.
     *
     * @param jobName
     *            the name of the job
     * @return the {@link String}, null not found
     */
    Serializable getStatus(String jobName);

}
