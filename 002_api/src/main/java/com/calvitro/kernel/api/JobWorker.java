package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * This interface is implemented to create custom kernel jobs that can be scheduled to run on a periodical basis, using
 * {@link JobSchedulerService#scheduleJob(Worker, String, String, String, Serializable)} By its very nature a worker can run in parallel to itself, typically against different
 * tenants. Jobs are by default executed within the tenant provided at scheduling time. This scheduler execution is based on the {@link JobSchedulerService} and a job can be
 * registered with exactly one worker.
 *
 */
public interface JobWorker extends Worker {

    /**
     * This method is invoked when this job is triggered.
     *
     * @param params
     *            The optional parameters which were passed to the JobDetails
     */
    void execute(Serializable params);
}
