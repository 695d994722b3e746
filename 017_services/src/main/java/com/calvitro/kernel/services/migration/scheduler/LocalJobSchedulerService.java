/*
 * Runs jobs immediately and synchronously on the calling thread instead of scheduling them. Every
 * cron-based scheduleJob overload and every runOnce overload ends in one of two private execute
 * methods. The Worker-based one wraps the worker in an anonymous job. The JobDetails-based one
 * dispatches on the job's worker type and returns that same job. Cron expressions, job names and
 * tenants are accepted but never read, so a job meant to repeat runs once. Date-based scheduling,
 * pausing a running execution and status lookups throw UnsupportedOperationException, while
 * delete, pause, resume and the lookups do nothing and return false or null.
 */
package com.calvitro.kernel.services.migration.scheduler;

import com.calvitro.kernel.api.AbstractJob;
import com.calvitro.kernel.api.AbstractStatefulJob;
import com.calvitro.kernel.api.JobContext;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.JobWorker;
import com.calvitro.kernel.api.StatefulJobWorker;
import com.calvitro.kernel.api.Worker;
import com.calvitro.kernel.api.exceptions.SystemException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kernel-scheduler adjusted implementation for synchronous execution
 */
public class LocalJobSchedulerService implements JobSchedulerService
{

    /**
     * Used only for the warning logged before each synchronous run.
     */
    private static final Logger LOG = LoggerFactory.getLogger(LocalJobSchedulerService.class);

    /**
     * Wraps a bare worker into a JobDetails so it can take the JobDetails path. A JobWorker
     * becomes an AbstractJob and a StatefulJobWorker an AbstractStatefulJob, both built with two
     * empty strings and the given parameters, which may be null.
     */
    private JobDetails execute(final Worker worker, final Serializable jobParams)
    {
        JobDetails job = null;
        if (worker instanceof JobWorker)
        {
            // The anonymous job's execute method delegates to the captured worker, so running the
            // job directly reaches the same worker as the dispatch below.
            job = new AbstractJob("", "", jobParams)
            {

                public void execute(final Serializable params)
                {
                    JobWorker jobWorker = (JobWorker) worker;
                    jobWorker.execute(params);
                }

            };

        }
        else if (worker instanceof StatefulJobWorker)
        {
            job = new AbstractStatefulJob("", "", jobParams)
            {
                public void execute(final Serializable params, final JobContext jobContext)
                {
                    StatefulJobWorker statefulJobWorker = (StatefulJobWorker) worker;
                    statefulJobWorker.execute(params, null);
                }
            };

        }

        return execute(job);
    }

    /**
     * Logs a warning, then picks the call by worker type: a JobWorker gets only the parameters,
     * and a StatefulJobWorker gets the parameters and a null context. Any other worker type ends
     * in a SystemException, so nothing runs and no job is returned. Exceptions thrown by the
     * worker propagate straight to the caller.
     */
    private JobDetails execute(final JobDetails job)
    {
        LOG.warn("kernel-scheduler not available. Running job synchronously : " + job.getJobName() + "(" + job.getJobParams()
                + ")");
        final Worker worker = job.getWorker();
        if (worker instanceof JobWorker)
        {
            JobWorker jobWorker = (JobWorker) worker;
            jobWorker.execute(job.getJobParams());
        }
        else if (worker instanceof StatefulJobWorker)
        {
            StatefulJobWorker statefulJobWorker = (StatefulJobWorker) worker;
            statefulJobWorker.execute(job.getJobParams(), null);
        }
        else
        {
            throw new SystemException(
                    "Worker " + worker.toString() + "is not instance of JobWorker nor StatefulJobWorker.");
        }
        // Returns the argument unchanged after the worker has finished, so the job has already run
        // by the time the caller gets it back.
        return job;
    }

    public JobDetails scheduleJob(final JobDetails job)
    {
        return execute(job);
    }

    /**
     * The cron expression is ignored, and the job runs once, right now.
     */
    public JobDetails scheduleJob(final JobDetails job, final String cronExpression)
    {
        return execute(job);
    }

    /**
     * Job name, tenant and cron expression are ignored; only the worker and its parameters reach
     * execute.
     */
    public JobDetails scheduleJob(final Worker worker, final String jobName, final String tenant, final String cronExpression,
            final Serializable jobParams)
    {
        return execute(worker, jobParams);
    }

    public JobDetails scheduleJob(final Worker worker, final String jobName, final String cronExpression,
            final Serializable jobParams)
    {
        return execute(worker, jobParams);
    }

    public JobDetails scheduleJob(final Worker worker, final String jobName, final String cronExpression)
    {
        // No parameters are supplied here, so the worker receives null.
        return execute(worker, null);
    }

    @Override
    public JobDetails runOnce(final JobDetails job)
    {
        return execute(job);
    }

    public JobDetails runOnce(final Worker worker)
    {
        return execute(worker, null);
    }

    public JobDetails runOnce(final Worker worker, final Serializable jobParams)
    {
        return execute(worker, jobParams);
    }

    /**
     * All four Date overloads throw UnsupportedOperationException rather than running the job.
     */
    public JobDetails scheduleJob(final JobDetails jobDetails, final Date timeInFuture)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    public JobDetails scheduleJob(final Worker worker, final String jobName, final String tenant, final Date timeInFuture,
            final Serializable jobParams)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    public JobDetails scheduleJob(final Worker worker, final String jobName, final Date timeInFuture,
            final Serializable jobParams)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    public JobDetails scheduleJob(final Worker worker, final String jobName, final Date timeInFuture)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * No job is ever stored by this class, so there is nothing to delete and the result is always
     * false.
     */
    public boolean delete(final JobDetails job)
    {
        return false;
    }

    public void pause(final JobDetails job)
    {
    }

    public void resume(final JobDetails job)
    {
    }

    /**
     * Jobs are not retained after running, so every lookup returns null, including getAll, which
     * returns null rather than an empty collection.
     */
    public JobDetails get(final String jobName, final String tenant)
    {
        return null;
    }

    public JobDetails get(final String jobName)
    {
        return null;
    }

    public Collection<JobDetails> getAll(final String tenant)
    {
        return null;
    }

    public Collection<JobDetails> getAll()
    {
        return null;
    }

    /**
     * Neither in-flight executions nor status are tracked, so these three methods throw
     * UnsupportedOperationException.
     */
    public boolean pauseCurrentExecutionIfAny(final JobDetails jobDetails)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    public Serializable getStatus(final JobDetails jobDetails)
    {
        throw new UnsupportedOperationException("not implemented");
    }

    public Serializable getStatus(final String jobName)
    {
        throw new UnsupportedOperationException("not implemented");
    }

}
