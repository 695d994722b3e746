/*
 * Runs a configured worker as a Quartz job. execute reads the worker, tenant and tenant scope from
 * the job's data map and resolves the worker: a bean name gives a Spring bean, otherwise the
 * stored instance is used. It then builds a job context from the trigger and scheduler. Depending
 * on scope, it runs the worker inside one tenant, outside any tenant, or schedules one run-once
 * spawned job per initialized tenant. The application context, tenant context service and job data
 * service come in through setters and must be set before execute runs.
 */
package com.calvitro.kernel.scheduler;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.JobContext;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.JobWorker;
import com.calvitro.kernel.api.JobWorkerBean;
import com.calvitro.kernel.api.StatefulJobWorker;
import com.calvitro.kernel.api.StatefulJobWorkerBean;
import com.calvitro.kernel.api.Worker;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.scheduler.data.JobDataService;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Quartz runs at most one instance per job key at a time and stores the job data map again after
 * each run, so the tenant written back at the end of execute is kept.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class HybrisQuartzWorker implements Job, ApplicationContextAware
{
    /**
     * Keys of entries in the Quartz job data map; the params entry holds the Serializable handed
     * to the worker.
     */
    public static final String JOB_PARAMS_MAP = "__hybris_job_params__";
    public static final String JOB_WORKER = "__hybris_job_worker__";
    public static final String JOB_TENANT = "__hybris_job_tenant__";
    public static final String JOB_TENANT_SCOPE = "__hybris_job_tenant_scope__";
    public static final String JOB_ALL_TENANTS = "__hybris_job_all_tenants__";
    /**
     * Prefix of the names of per-tenant jobs created for ALL_TENANT scope; getSpawnedJobName
     * builds such names and isInternalSpawnedJob recognises them.
     */
    private static final String SPAWNED_JOB__ = "__hybris_spawned_job__";
    public static final String JOB_REGISTER_ON_STARTUP = "__hybris_register_on_startup__";

    private static final Logger LOG = LoggerFactory.getLogger(HybrisQuartzWorker.class);

    private TenantContextService tenantContextService;
    private ApplicationContext applicationContext;
    private JobDataService jobDataService;

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException
    {
        final JobDetail jobDetail = context.getJobDetail();
        final String jobName = jobDetail.getKey().getName();
        final JobDataMap jobDataMap = jobDetail.getJobDataMap();
        // createWorker throws IllegalArgumentException when the map has no worker entry, before
        // any tenant check runs.
        final Worker worker = createWorker(jobDataMap.get(JOB_WORKER));
        final String tenant = jobDataMap.getString(JOB_TENANT);
        // A missing scope entry leaves this null, and the switch below then throws
        // NullPointerException.
        final JobTenantScope scope = (JobTenantScope) jobDataMap.get(JOB_TENANT_SCOPE);

        // Both checks apply to every scope, so a job with no tenant fails even as NO_TENANT or
        // ALL_TENANT, where the tenant is otherwise only logged and written back.
        Preconditions.checkArgument(tenantContextService != null, "Unable to execute without tenant context");
        Preconditions.checkArgument(!StringUtils.isEmpty(tenant), "Unable to execute without tenant");


        // Timing and the worker label are computed only with debug logging on; otherwise start is
        // 0 and workerName null, and both are read only in debug-guarded blocks. Example: a
        // JobWorkerBean named "cleanupWorker" in tenant "t1" is labelled
        // "{bean=cleanupWorker}:t1".
        final long start = LOG.isDebugEnabled() ? System.currentTimeMillis() : 0L;
        final String workerName = LOG.isDebugEnabled() ? (worker instanceof JobWorkerBean ? ("{bean=" +
                ((JobWorkerBean) worker).getBeanName() + "}") : worker.getClass().getSimpleName()) + ":" + tenant : null;

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Executing worker " + workerName + " > " + worker);
        }

        final JobContext jobContext = createJobContext(jobName, context);


        switch (scope)
        {
            case SINGLE_TENANT:
                // Makes the stored tenant current through the tenant context service for the
                // duration of executeJob; exceptions from the worker pass out of execute.
                tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
                {
                    @Override
                    public Void execute()
                    {
                        executeJob(jobDataMap, worker, jobContext);
                        return null;
                    }
                });
                break;
            case NO_TENANT:
                executeJob(jobDataMap, worker, jobContext);
                break;
            // This scope does not run the worker here: it queues one run-once job per tenant
            // returned by getInitializedTenants, each with the same worker and params, so the real
            // work happens in later scheduler runs.
            case ALL_TENANT:
                final InitializationService initializationService = applicationContext.getBean(InitializationService.class);
                final JobSchedulerService scheduler = applicationContext.getBean(JobSchedulerService.class);
                for (String aTenant : initializationService.getInitializedTenants())
                {
                    // Example: job "cleanup" and tenant "t1" give a spawned job named with the
                    // prefix followed by "cleanup@t1".
                    final JobDetails jobDetails = WorkerExecutorJobFactory.createExecutorJob(
                            worker, getSpawnedJobName(jobName, aTenant), aTenant,
                            (Serializable) jobDataMap.get(JOB_PARAMS_MAP));
                    scheduler.runOnce(jobDetails);
                }
                break;
            default:
                // Any scope other than the three handled above fails the run here.
                throw new UnsupportedOperationException(scope.name() + " not supported!");
        }

        // Reached only when the switch completed without an exception; the map is persisted after
        // the run because of PersistJobDataAfterExecution.
        jobDataMap.put(JOB_TENANT, tenant);

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Executed worker in " + (System.currentTimeMillis() - start) + "ms " + workerName + " > " + worker);
        }
    }

    /**
     * A worker implementing both interfaces is treated as stateful and also receives the job
     * context. Only the params entry is passed on, as null when the map has none.
     */
    private void executeJob(final JobDataMap jobDataMap, final Worker worker, final JobContext jobContext)
    { 
        if (worker instanceof StatefulJobWorker)
        {
            ((StatefulJobWorker) worker).execute((Serializable) jobDataMap.get(JOB_PARAMS_MAP), jobContext);
        }
        else if (worker instanceof JobWorker)
        {
            ((JobWorker) worker).execute((Serializable) jobDataMap.get(JOB_PARAMS_MAP));
        }
        else
        {
            throw new SystemException("Worker " + worker.toString() + "is not instance of JobWorker nor StatefulJobWorker.");
        }
    }

    /**
     * A JobWorkerBean, a StatefulJobWorkerBean or a String supplies a bean name, and the Spring
     * bean of that name is returned as a Worker. An empty name falls through to the instance
     * checks. Example: "cleanupWorker" returns that bean, while a plain JobWorker instance is
     * returned as is.
     */
    private Worker createWorker(final Object worker)
    {
        Preconditions.checkArgument(worker != null, "Unable to execute NULL worker");

        String beanName = null;
        if (worker instanceof JobWorkerBean)
        {
            beanName = ((JobWorkerBean) worker).getBeanName();
        }
        else if (worker instanceof StatefulJobWorkerBean)
        {
            beanName = ((StatefulJobWorkerBean) worker).getBeanName();
        }
        else if (worker instanceof String)
        {
            beanName = (String) worker;
        }

        if (!StringUtils.isEmpty(beanName))
        {
            Preconditions.checkArgument(applicationContext != null, "Unable to execute bean worker without application context");
            // Spring throws a BeansException subtype when no bean of that name exists or it is not
            // a Worker.
            return applicationContext.getBean(beanName, Worker.class);
        }

        if (worker instanceof JobWorker)
        {
            return (JobWorker) worker;
        }
        if (worker instanceof StatefulJobWorker)
        {
            return (StatefulJobWorker) worker;
        }
        throw new SystemException("Unable to resolve JobWorker for " + worker);
    }

    /**
     * The context carries the job name, the firing trigger's name, the Quartz scheduler and the
     * injected job data service, which stays null if its setter was never called.
     */
    private JobContext createJobContext(String jobName, JobExecutionContext context)
    {
        final String triggerKey = context.getTrigger().getKey().getName();
        final DefaultJobContext defaultJobContext = new DefaultJobContext(jobName, triggerKey);
        defaultJobContext.setScheduler(context.getScheduler());
        defaultJobContext.setJobDataService(jobDataService);
        return defaultJobContext;
    }

    /**
     * A name counts as spawned only when it has the spawned prefix and ends with "@" plus the
     * key's group. Example: prefix + "cleanup@t1" is true in group "t1" and false in group
     * "DEFAULT".
     */
    static boolean isInternalSpawnedJob(JobKey jobKey)
    {
        final String jobName = jobKey.getName();
        return jobName.startsWith(SPAWNED_JOB__) && jobName.endsWith("@" + jobKey.getGroup());
    }

    /**
     * Example: job "cleanup" and tenant "t1" yield the prefix followed by "cleanup@t1".
     */
    static String getSpawnedJobName(String jobName, String tenant)
    {
        return SPAWNED_JOB__ + jobName + "@" + tenant;
    }

    /**
     * Required before execute, which rejects a null service for every scope.
     */
    public void setTenantContextService(TenantContextService tenantContextService)
    {
        this.tenantContextService = tenantContextService;
    }

    /**
     * Needed for bean-named workers and for ALL_TENANT scope, which fetches the initialization and
     * scheduler services from it.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    /**
     * Handed to every job context this worker builds.
     */
    public void setJobDataService(JobDataService jobDataService)
    {
        this.jobDataService = jobDataService;
    }
}
