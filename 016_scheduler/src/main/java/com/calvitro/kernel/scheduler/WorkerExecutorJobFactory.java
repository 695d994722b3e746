package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.AbstractBaseJob;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.JobWorker;
import com.calvitro.kernel.api.StatefulJobWorker;
import com.calvitro.kernel.api.Worker;
import com.calvitro.kernel.api.exceptions.SystemException;

import java.io.Serializable;

/**
 * Creates job instances based on Worker type. Returns StatefulWorkerExecutorJob object
 * if worker is an instance of StatefulJobWorker. Returns WorkerExecutorJob object in case
 * worker is an instance of JobWorker.
 */
public final class WorkerExecutorJobFactory {

    private WorkerExecutorJobFactory(){
        //Utility class
    }

    /**
     * Depending on the worker type, creates an instance of StatefulWorkerExecutorJob
     * or WorkerExecutorJob.
     * @param worker - worker which should be executed. Mandatory argument.
     * @param jobName - name of the job to be created
     * @param tenant - tenant identifier
     * @param jobParams - optional job parameters, which are processed by the worker
     * @return new instance of StatefulWorkerExecutorJob object if worker is stateful, otherwise returns instance of WorkerExecutorJob object
     * @throws SystemException if the worker is neither a JobWorker nor a StatefulJobWorker
     */
    public static AbstractBaseJob createExecutorJob(final Worker worker, final String jobName, final String tenant,
                                                    final Serializable jobParams) {
        // JobWorker is tested first, so a worker that implements both interfaces gets a stateless
        // WorkerExecutorJob rather than a StatefulWorkerExecutorJob.
        if (worker instanceof JobWorker) {
            return new WorkerExecutorJob((JobWorker) worker, jobName, tenant, jobParams);
        }
        else if (worker instanceof StatefulJobWorker) {
            return new StatefulWorkerExecutorJob((StatefulJobWorker) worker, jobName, tenant, jobParams);
        }
        else {
            // A null worker fails both instanceof tests and reaches this line, where
            // worker.toString() throws NullPointerException instead of SystemException.
            throw new SystemException("Worker " + worker.toString() + "is not instance of JobWorker nor StatefulJobWorker.");
        }
    }

    /**
     * Depending on the worker type, creates an instance of StatefulWorkerExecutorJob
     * or WorkerExecutorJob.
     * @param worker - worker which should be executed. Mandatory argument.
     * @param jobName - name of the job to be created
     * @param scope - tenant scope object
     * @param jobParams - optional job parameters, which are processed by the worker
     * @return new instance of StatefulWorkerExecutorJob object if worker is stateful, otherwise returns instance of WorkerExecutorJob object
     * @throws SystemException if the worker is neither a JobWorker nor a StatefulJobWorker
     */
    public static AbstractBaseJob createExecutorJob(final Worker worker, final String jobName,
                                                    final JobTenantScope scope, final Serializable jobParams) {
        // Same dispatch order as the tenant-string overload. Only the tenant argument differs, and
        // it is passed unchanged to the job constructor.
        if (worker instanceof JobWorker) {
            return new WorkerExecutorJob((JobWorker) worker, jobName, scope, jobParams);
        }
        else if (worker instanceof StatefulJobWorker) {
            return new StatefulWorkerExecutorJob((StatefulJobWorker) worker, jobName, scope, jobParams);
        }
        else {
            throw new SystemException("Worker " + worker.toString() + "is not instance of JobWorker nor StatefulJobWorker.");
        }
    }

}
