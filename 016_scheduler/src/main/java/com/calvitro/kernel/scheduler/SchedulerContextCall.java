/*
 * Callback that keeps a JobDetails and lets subclasses run one action against a Quartz JobDetail
 * for a given tenant, possibly throwing SchedulerException.
 */
package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.JobDetails;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public abstract class SchedulerContextCall<T>
{
    private final JobDetails job;

    public SchedulerContextCall(final JobDetails job)
    {
        this.job = job;
    }

    public abstract T call(JobDetail jobDetail, String tenant) throws SchedulerException;

    public JobDetails getJob()
    {
        return job;
    }
}
