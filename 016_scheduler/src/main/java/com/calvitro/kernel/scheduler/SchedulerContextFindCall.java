/*
 * Callback that keeps a job name and tenant, exposed through getters, and lets subclasses look
 * something up by a job name and tenant in call, which may throw SchedulerException.
 */
package com.calvitro.kernel.scheduler;

import org.quartz.SchedulerException;

public abstract class SchedulerContextFindCall<T>
{
    private final String jobName;
    private final String tenant;

    public SchedulerContextFindCall(final String jobName, final String tenant)
    {
        this.jobName = jobName;
        this.tenant = tenant;
    }

    public abstract T call(String jobName, String tenant) throws SchedulerException;

    public String getJobName()
    {
        return jobName;
    }

    public String getTenant()
    {
        return tenant;
    }
}
