/*
 * Job description that wraps a JobWorker and passes execute's params straight to it, without any
 * job context. One constructor gives the parent a tenant, the other a tenant scope, each with job
 * name and params.
 */
package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.AbstractJob;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.JobWorker;

import java.io.Serializable;

public class WorkerExecutorJob extends AbstractJob
{
    private static final long serialVersionUID = 3403243159278784073L;

    private final JobWorker worker;

    public WorkerExecutorJob(final JobWorker worker, final String jobName, final String tenant, final Serializable jobParams)
    {
        super(jobName, tenant, jobParams);
        this.worker = worker;
    }

    public WorkerExecutorJob(final JobWorker worker, final String jobName, final JobTenantScope scope, final Serializable jobParams)
    {
        super(jobName, scope, jobParams);
        this.worker = worker;
    }

    @Override
    public void execute(final Serializable params)
    {
        worker.execute(params);
    }

    @Override
    public JobWorker getWorker()
    {
        return worker;
    }

    @Override
    public String toString()
    {
        // Same format as the stateful variant, e.g. "QuartzJob<t1/cleanup>(…)" for tenant "t1" and
        // job "cleanup".
        return "QuartzJob<" + getTenant() + "/" + getJobName() + ">(" + worker + ")";
    }
}
