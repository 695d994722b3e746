/*
 * Stateful job description that wraps a StatefulJobWorker and forwards execute, with its params
 * and job context, straight to that worker. One constructor gives the parent a tenant, the other a
 * tenant scope, each together with the job name and params.
 */
package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.AbstractStatefulJob;
import com.calvitro.kernel.api.JobContext;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.StatefulJobWorker;

import java.io.Serializable;

public class StatefulWorkerExecutorJob extends AbstractStatefulJob
{
    private static final long serialVersionUID = -7760528580047472219L;

    private final StatefulJobWorker worker;

    public StatefulWorkerExecutorJob(final StatefulJobWorker worker, final String jobName, final String tenant, final Serializable jobParams)
    {
        super(jobName, tenant, jobParams);
        this.worker = worker;
    }

    public StatefulWorkerExecutorJob(final StatefulJobWorker worker, final String jobName, final JobTenantScope scope, final Serializable jobParams)
    {
        super(jobName, scope, jobParams);
        this.worker = worker;
    }

    @Override
    public void execute(final Serializable params, final JobContext jobContext)
    {
        worker.execute(params, jobContext);
    }

    @Override
    public StatefulJobWorker getWorker()
    {
        return worker;
    }

    @Override
    public String toString()
    {
        // Example: tenant "t1" and job "cleanup" give "QuartzJob<t1/cleanup>(" followed by the
        // worker's own text and ")".
        return "QuartzJob<" + getTenant() + "/" + getJobName() + ">(" + worker + ")";
    }
}
