/*
 * Schedules, finds, pauses, resumes and deletes tenant-scoped jobs in a Quartz scheduler. Each
 * public operation wraps its Quartz calls in a SchedulerContextCall or SchedulerContextFindCall
 * and hands it to a synchronized runInContext. runInContext resolves the tenant, checks it against
 * the current tenant context, and runs the call inside the active transaction or in a new one from
 * the transaction manager. A job is stored under the key (job name, tenant group), and its worker,
 * params, tenant, scope and startup flag go in the job data map. getJobDetails reads that map back
 * into a job object, and a tenant-removal event deletes that tenant's jobs.
 */
package com.calvitro.kernel.scheduler;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantSecurityException;
import com.calvitro.kernel.api.AbstractBaseJob;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.JobWorker;
import com.calvitro.kernel.api.JobWorkerBean;
import com.calvitro.kernel.api.StatefulJobWorker;
import com.calvitro.kernel.api.StatefulJobWorkerBean;
import com.calvitro.kernel.api.TenantsRemovingEvent;
import com.calvitro.kernel.api.Worker;
import com.calvitro.kernel.api.exceptions.ScheduleOperationFailedException;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.scheduler.data.JobDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Default, Quartz-based implementation of the {@link JobSchedulerService}.
 *
 */
@ThreadSafe
public class DefaultJobSchedulerService implements JobSchedulerService, ApplicationContextAware,
                                                   ApplicationListener<TenantsRemovingEvent>
{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultJobSchedulerService.class);

    /**
     * Every use of the scheduler in this class happens while a runInContext method holds this
     * instance's lock.
     */
    private final Scheduler scheduler;
    private final TenantContextService tenantContext;
    /**
     * Used only when no transaction is active, to open one for each runInContext call.
     */
    private final PlatformTransactionManager transactionManager;
    private final JobDataService jobDataService;
    /**
     * Set by Spring after construction; getJobDetails needs it to turn a stored bean name back
     * into a worker bean.
     */
    private ApplicationContext applicationContext;

    public DefaultJobSchedulerService(final TenantContextService tenantContext,
                                      final Scheduler scheduler,
                                      final PlatformTransactionManager transactionManager,
                                      final JobDataService jobDataService)
    {
        this.tenantContext = tenantContext;
        this.scheduler = scheduler;
        this.transactionManager = transactionManager;
        this.jobDataService = jobDataService;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public JobDetails scheduleJob(final JobDetails job)
    {
        // A job without a cron expression runs once, at once.
        return job.getCronExpression() == null ? runOnce(job) : scheduleCronJob(job, job.getCronExpression());
    }

    /**
     * Schedules a job according to the Cron expression.
     *
     * @param worker
     *           {@link Worker} to be invoked by the job
     * @param tenant
     *           tenant context in which this job should be run
     * @param jobName
     *           name of the job, if null a name is generated from tenant and worker
     * @param cronExpression
     *           the Cron expression for scheduling
     * @param jobParams
     *           list of parameters to be passed to the worker
     * @return the returned JobDetail which defines the job instance
     */
    public JobDetails scheduleJob(final Worker worker, final String tenant, final String jobName,
                                  final String cronExpression, final Serializable jobParams)
    {
        // The tenant falls back to the current one when null, and a null name is generated from
        // that tenant and the worker.
        return scheduleCronJob(createJob(worker, jobName, tenant, jobParams), cronExpression);
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final Worker worker, final String tenant, final String jobName,
                                  final Serializable jobParams)
    {
        return scheduleJob(createJob(worker, jobName, tenant, jobParams));
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final Worker worker, final String tenant, final String jobName)
    {
        return scheduleJob(createJob(worker, jobName, tenant, null));
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final JobDetails job, final String tenant)
    {
        // The job is rebuilt in the given tenant (the current one if null), keeping its cron expression.
        final AbstractBaseJob tenantJob = createJob(job.getWorker(), job.getJobName(), tenant, job.getJobParams());
        tenantJob.setCronExpression(job.getCronExpression());
        tenantJob.setRegisterOnStartup(job.isRegisterOnStartup());
        return scheduleJob(tenantJob);
    }

    /**
     * Schedules the job on a trigger of the cron expression.
     */
    private JobDetails scheduleCronJob(final JobDetails job, final String cronExpression)
    {
        // runInContext checks the tenant and supplies the transaction. quartzJob is the stored job
        // of this key when one exists, so only its key is relied on here.
        runInContext(new SchedulerContextCall<JobDetail>(job) {
            @Override
            public JobDetail call(final JobDetail quartzJob, final String tenant) throws SchedulerException {

                final Trigger trigger = createTrigger(cronExpression, quartzJob.getKey());

                // This call's job is stored over a stored job of the same key, and its trigger, keyed
                // by the job, over the job's stored cron trigger, in one write.
                scheduler.scheduleJob(getOrCreateJobDetail(getJob(), false), Collections.singleton(trigger), true);
                if (LOG.isDebugEnabled()) {
                    // getJobId asks the scheduler for the job's triggers, so it runs only when
                    // debug logging is on.
                    LOG.debug("Scheduled job " + getJobId(getJob(), quartzJob));
                }
                return quartzJob;
            }
        });
        // The caller's object is returned, not the Quartz job.
        return job;
    }

    /**
     * @inheritDoc
     */
    public JobDetails runOnce(final Worker worker, final Serializable jobParams)
    {
        // With a null tenant, createJob takes the current tenant from the tenant context and
        // generates the name from it and the worker.
        return runOnce(createJob(worker, null, null, jobParams));
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final JobDetails jobDetails, final Date timeInFuture)
    {
        Preconditions.checkArgument(jobDetails != null, "Job object cannot be null.");
        // A null or past start runs at once; a job's cron expression runs on its schedule from the start.
        final Date start = timeInFuture == null ? new Date() : timeInFuture;

        runInContext(new SchedulerContextCall<JobDetail>(jobDetails) {
            @Override
            public JobDetail call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                // The one-shot trigger has no identity, so Quartz generates a unique key and each
                // call adds a trigger beside the job's others. The cron trigger keeps its fixed
                // key from createTrigger, so it replaces the stored one, and it starts no earlier
                // than start.
                final Trigger trigger = jobDetails.getCronExpression() == null
                        ? TriggerBuilder.newTrigger().startAt(start).forJob(quartzJob).build()
                        : createTrigger(jobDetails.getCronExpression(), quartzJob.getKey()).getTriggerBuilder().startAt(start).build();
                // This call's job is stored over a stored job of the same key, and a cron trigger over
                // the job's stored cron trigger, in one write.
                scheduler.scheduleJob(getOrCreateJobDetail(getJob(), false), Collections.singleton(trigger), true);
                return quartzJob;
            }
        });
        return jobDetails;
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final Worker worker,
                                  final String tenant,
                                  final String jobName,
                                  final Date timeInFuture,
                                  final Serializable jobParams)
    {
        return scheduleJob(createJob(worker, jobName, tenant, jobParams), timeInFuture);
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final Worker worker, final String tenant, final Date timeInFuture, final Serializable jobParams)
    {
        // A null name is generated, so the same worker instance in the same tenant maps to the
        // same key and replaces the stored job.
        return scheduleJob(createJob(worker, null, tenant, jobParams), timeInFuture);
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails scheduleJob(final Worker worker, final String tenant, final Date timeInFuture)
    {
        return scheduleJob(createJob(worker, null, tenant, null), timeInFuture);
    }

    /**
     *
     * @inheritDoc
     */
    public JobDetails runOnce(final Worker worker)
    {
        return runOnce(createJob(worker, null, null, null));
    }

    /**
     * @inheritDoc
     */
    @Override
    public JobDetails runOnce(final JobDetails job)
    {
        // A null job fails here with IllegalArgumentException rather than with the
        // NullPointerException runInContext would throw.
        Preconditions.checkArgument(job != null, "Job object cannot be null.");
        runInContext(new SchedulerContextCall<JobDetail>(job) {
            @Override
            public JobDetail call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                // This call's job is stored over a stored job of the same key, in one write, with a
                // trigger that starts now.
                scheduler.scheduleJob(getOrCreateJobDetail(getJob(), false),
                        Collections.singleton(TriggerBuilder.newTrigger().startNow().forJob(quartzJob).build()), true);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Triggered job " + getJobId(getJob(), quartzJob));
                }
                return quartzJob;
            }
        });
        return job;
    }

    /**
     * Pause all triggers for the given job.
     *
     * @param job the Job to be paused
     */
    public void pause(final JobDetails job)
    {
        runInContext(new SchedulerContextCall<JobDetail>(job) {
            @Override
            public JobDetail call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                // Stops future fires of every trigger on the job key; an execution already running
                // is not interrupted.
                scheduler.pauseJob(quartzJob.getKey());
                return quartzJob;
            }
        });
    }

    /**
     * Resume all triggers for the given job.
     *
     * @param job the Job which has been paused
     */
    public void resume(final JobDetails job)
    {
        runInContext(new SchedulerContextCall<JobDetail>(job) {
            @Override
            public JobDetail call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                // Triggers that missed fire times while paused apply their misfire instructions
                // when resumed.
                scheduler.resumeJob(quartzJob.getKey());
                return quartzJob;
            }
        });
    }

    /**
     * Returns Quartz's answer: true if a job of this key was stored and is now deleted with its
     * triggers, false if none was stored.
     */
    public boolean delete(final JobDetails job)
    {

        return runInContext(new SchedulerContextCall<Boolean>(job) {
            @Override
            public Boolean call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                // The startup flag is read from the caller's object, not from the stored job. The
                // exception is no SchedulerException, so it leaves runInContext as it is and, when
                // runInContext opened the transaction, rolls that transaction back.
                if (getJob().isRegisterOnStartup()) {
                    throw new IllegalArgumentException("Cannot delete job that is scheduled at startup.");
                }
                return scheduler.deleteJob(quartzJob.getKey());
            }
        });
    }

    /**
     * Builds a debug label from the job class's simple name, the key as name:group, the tenant,
     * the bean name or the worker's class name, and the trigger count. Example: a bean worker
     * "cleanupWorker" running job "cleanup" in "t1" with one trigger gives [cleanup:t1], t1,
     * {bean=cleanupWorker} and trig=1. A null trigger list counts as zero.
     */
    private String getJobId(final JobDetails job, final JobDetail jobDetail) throws SchedulerException
    {
        List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobDetail.getKey());
        triggers = triggers == null ? Collections.EMPTY_LIST : triggers;

        return job.getClass().getSimpleName() + "<["
                + jobDetail.getKey().getName()
                + ":" + jobDetail.getKey().getGroup() + "] " + job.getTenant()
                + ":" + (job.getWorker() instanceof JobWorkerBean
                        ? "{bean=" + ((JobWorkerBean)job.getWorker()).getBeanName() + "}"
                        : "(" + job.getWorker().getClass().getSimpleName())
                + "), trig=" + triggers.size() + ">";
    }

    private Trigger createTrigger(final String cronExpression, final JobKey jobKey)
    {
        // A null or empty expression fails here with IllegalArgumentException; a malformed one
        // fails inside cronSchedule with a runtime exception.
        Preconditions.checkArgument(StringUtils.isNotEmpty(cronExpression), "Unable to schedule without cron expression");

        // The trigger's name holds the tenant and the job name, in Quartz's default group, so a job
        // has one cron trigger.
        return TriggerBuilder.newTrigger()
                .withIdentity(jobKey.getGroup() + "." + jobKey.getName())
                .forJob(jobKey)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .build();
    }

    /**
     * Fills in the tenant and the name before building: a null tenant takes the current tenant,
     * and a null name is generated from that tenant and the worker.
     */
    private AbstractBaseJob createJob(final Worker worker, final String jobName, final String tenant, final Serializable jobParams)
    {
        final String currentTenant = tenant != null ? tenant : tenantContext.getCurrentTenant();

        final String currentJobName = jobName != null ? jobName : generateJobName(worker, currentTenant);

        return WorkerExecutorJobFactory.createExecutorJob(worker, currentJobName, currentTenant, jobParams);
    }

    private String generateJobName(final Worker worker, final String tenant)
    {
        // Example: tenant "t1" and an identity hash of 12345 give "t112345". The same worker
        // instance in the same tenant always yields the same name, and so the same job key.
        return tenant + System.identityHashCode(worker);
    }

    /**
     * A null tenant resolves to the current tenant if one is set, else to the all-tenants group.
     * Returns null when no job is stored under the key or the key belongs to an internal spawned
     * job.
     */
    public JobDetails get(final String tenant, final String jobName)
    {
        // The find call carries the name and the raw tenant; runInContext passes the resolved
        // tenant group to call.
        final JobDetail quartzJob = runInContext(new SchedulerContextFindCall<JobDetail>(jobName, tenant) {
            @Override
            public JobDetail call(final String jobName, final String tenant) throws SchedulerException {
                return scheduler.getJobDetail(new JobKey(jobName, tenant));
            }
        });
        return getJobDetails(quartzJob);
    }

    public JobDetails get(final String jobName)
    {
        return get(null, jobName);
    }

    @Override
    public Collection<JobDetails> getAll()
    {
        // Every job group is read: each tenant's and the shared one.
        final List<String> groups = runInContext(new SchedulerContextFindCall<List<String>>(null, null) {
            @Override
            public List<String> call(final String jobName, final String tenant) throws SchedulerException {
                // Quartz lists the groups that hold jobs, which can include the all-tenants group
                // and each tenant's group.
                return scheduler.getJobGroupNames();
            }
        });
        final Collection<JobDetails> jobs = new ArrayList<JobDetails>();
        // Each group gets its own runInContext and tenant check. Inside a set tenant context
        // outside single-tenant mode, any other group makes this throw TenantSecurityException.
        for (final String group : groups) {
            jobs.addAll(getAll(group));
        }
        return jobs;
    }

    /**
     * Lists every job in the group equal to the resolved tenant. A null tenant means the current
     * tenant, or the all-tenants group when none is set.
     */
    public Collection<JobDetails> getAll(final String tenant)
    {
        final Collection<JobDetail> quartzJobs = runInContext(new SchedulerContextFindCall<Collection<JobDetail>>(null, tenant) {
            @Override
            public Collection<JobDetail> call(final String jobName, final String tenant) throws SchedulerException
            {
                final Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(tenant));

                final Collection<JobDetail> innerQuartzJobs = new ArrayList<JobDetail>(jobKeys == null ? 0 : jobKeys.size());

                if (jobKeys != null) {
                    for (final JobKey jobKey : jobKeys) {
                        // Internal spawned jobs are left out, so no listing returns them.
                        if (!HybrisQuartzWorker.isInternalSpawnedJob(jobKey)) {
                            innerQuartzJobs.add(scheduler.getJobDetail(jobKey));
                        }
                    }
                }
                return innerQuartzJobs;
            }
        });

        final Collection<JobDetails> jobs = new ArrayList<JobDetails>(quartzJobs.size());
        for (final JobDetail quartzJob : quartzJobs) {
            jobs.add(getJobDetails(quartzJob));
        }

        return jobs;
    }

    /**
     * Handles job operations, whose job and worker must be non-null. The delegate receives the
     * stored Quartz job of the key, or one built from the job, together with the tenant group. The
     * method is synchronized, so this instance's scheduler operations run one at a time; calls
     * made from inside a delegate re-enter on the same thread.
     */
    private synchronized <T> T runInContext(final SchedulerContextCall<T> delegate)
    {
        final JobDetails job = delegate.getJob();
        Preconditions.checkNotNull(job, "Cannot operate on NULL job");
        Preconditions.checkNotNull(job.getWorker(), "Cannot operate on NULL job worker");

        // This resolves the tenant and runs the tenant check as well, so a tenant mismatch throws
        // before any Quartz call.
        final JobDetail quartzJob = getOrCreateJobDetail(job, true);
        final String tenant = calculateTenant(job);

        // An active transaction is joined, so the Quartz writes commit or roll back with it.
        // Otherwise the template opens a transaction, commits it when the callback returns and
        // rolls it back on a runtime exception.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            try {
                return delegate.call(quartzJob, tenant);
            }
            catch (final JobPersistenceException e) {
                throw new ScheduleOperationFailedException(e);
            }
            catch (final SchedulerException e) {
                throw new SystemException(e);
            }
        }
        else {
            LOG.debug("Starting new scheduler transaction");
            return new TransactionTemplate(transactionManager).execute(new TransactionCallback<T>() {
                @Override
                public T doInTransaction(final TransactionStatus s) {
                    try {
                        return delegate.call(quartzJob, tenant);
                    }
                    catch (final JobPersistenceException e) {
                        throw new ScheduleOperationFailedException(e);
                    }
                    catch (final SchedulerException e) {
                        throw new SystemException(e);
                    }
                }
            });
        }
    }

    /**
     * Handles lookups, which have no job object. The tenant is resolved as single-tenant, the
     * tenant check runs without a job, and the job name may be null.
     */
    private synchronized <T> T runInContext(final SchedulerContextFindCall<T> delegate)
    {
        final String tenant = calculateTenant(delegate.getTenant(), false, null);

        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            try {
                return delegate.call(delegate.getJobName(), tenant);
            }
            catch (final JobPersistenceException e) {
                throw new ScheduleOperationFailedException(e);
            }
            catch (final SchedulerException e) {
                throw new SystemException(e);
            }
        }
        else {
            LOG.debug("Starting new scheduler transaction");
            return new TransactionTemplate(transactionManager).execute(new TransactionCallback<T>() {
                @Override
                public T doInTransaction(final TransactionStatus s) {
                    try {
                        return delegate.call(delegate.getJobName(), tenant);
                    }
                    catch (final JobPersistenceException e) {
                        throw new ScheduleOperationFailedException(e);
                    }
                    catch (final SchedulerException e) {
                        throw new SystemException(e);
                    }
                }
            });
        }
    }

    private String calculateTenant(final JobDetails job)
    {
        // Any scope other than SINGLE_TENANT counts as multi-tenant and maps to the all-tenants
        // group.
        return calculateTenant(job.getTenant(), job.getScope() != JobTenantScope.SINGLE_TENANT, job);
    }

    /**
     * Example: a null tenant, with current tenant "t1" set and multiTenant false, gives "t1". The
     * same call with no current tenant, or any tenant with multiTenant true, gives the all-tenants
     * group name. Each result then passes through assureTenantContext.
     */
    private String calculateTenant(final String tenant, final boolean multiTenant, final JobDetails job)
    {
        String currentTenant = tenant;
        if (currentTenant == null && tenantContext.isCurrentTenantSet()) {
            currentTenant = tenantContext.getCurrentTenant();
        }

        if (currentTenant == null || multiTenant) {
            currentTenant = "__hybris_job_all_tenants__";
        }

        assureTenantContext(job, currentTenant);

        return currentTenant;
    }

    /**
     * Allows everything when no tenant is set in the context or the context is in single-tenant
     * mode. Inside a tenant, a job with multi-tenant scope is refused, and otherwise the tenant
     * must equal the current one. Example: current "t1" with tenant "t2" throws
     * TenantSecurityException(t1, t2).
     */
    private void assureTenantContext(final JobDetails job, final String tenant)
    {
        Preconditions.checkNotNull(tenant, "unable to operate on NULL tenant");

        if (!tenantContext.isCurrentTenantSet() || tenantContext.isSingleTenantMode()) {
            return;
        }
        else if (job != null && job.getScope() != JobTenantScope.SINGLE_TENANT) {
            throw new TenantSecurityException(tenantContext.getCurrentTenant(), null);
        }
        else if (!tenantContext.getCurrentTenant().equals(tenant)) {
            throw new TenantSecurityException(tenantContext.getCurrentTenant(), tenant);
        }
    }

    private boolean isMultiTenant(final String tenant)
    {
        // The all-tenants group name marks multi-tenant jobs, both in their key and in the stored
        // tenant entry.
        return "__hybris_job_all_tenants__".equals(tenant);
    }

    /**
     * Checks the job and resolves its key (job name, tenant group). It then returns the stored
     * Quartz job or a new one built from the caller's job. A new job is not stored here; only the
     * scheduleJob and runOnce calls store it.
     */
    private JobDetail getOrCreateJobDetail(final JobDetails job, final boolean stored)
    {
        Preconditions.checkNotNull(job, "Cannot schedule NULL job");
        Preconditions.checkNotNull(job.getWorker(), "Cannot schedule NULL worker");
        Preconditions.checkArgument(StringUtils.isNotBlank(job.getJobName()), "Cannot schedule job without name");

        final String tenant = calculateTenant(job);

        Preconditions.checkArgument(StringUtils.isNotBlank(tenant), "Cannot schedule without tenant");

        final JobKey jobKey = new JobKey(job.getJobName(), tenant);
        try {

            JobDetail jobDetail = null;
            // With stored, a stored job of the key is answered; otherwise the job is built from the
            // call. A job can be deleted between checkExists and getJobDetail. It is then rebuilt as
            // if new.
            if (stored && scheduler.checkExists(jobKey)) {
                jobDetail = scheduler.getJobDetail(jobKey);
                if (jobDetail == null) {
                    LOG.warn("Job deleted in meantime or cannot fetch details : " + jobKey);
                }
            }

            if (jobDetail == null) {
                final Map<String, Object> params = new HashMap<>();
                // getJobDetails reads these entries back under the same keys.
                params.put("__hybris_job_params__", job.getJobParams());
                final Worker worker = job.getWorker();
                Object workerObj;
                // Bean workers are stored by bean name and looked up again on read; other workers
                // are stored as the object itself.
                if (worker instanceof JobWorkerBean){
                    workerObj= ((JobWorkerBean)worker).getBeanName();
                }else if(worker instanceof StatefulJobWorkerBean){
                    workerObj=((StatefulJobWorkerBean)worker).getBeanName();
                }else {
                    workerObj = job.getWorker();
                }
                params.put("__hybris_job_worker__", workerObj);
                params.put("__hybris_job_tenant__", tenant);
                params.put("__hybris_job_tenant_scope__", job.getScope());
                params.put("__hybris_register_on_startup__", job.isRegisterOnStartup());

                // The job is durable, so it stays stored when it has no trigger left, for example
                // after a one-shot run. requestRecovery has Quartz re-run it when the scheduler
                // instance running it fails mid-execution.
                jobDetail = JobBuilder.newJob(HybrisQuartzWorker.class)
                        .withIdentity(jobKey)
                        .storeDurably(true)
                        .requestRecovery(true)
                        .usingJobData(new JobDataMap(params))
                        .build();
            }

            return jobDetail;

        }
        catch (final SchedulerException e) {
            // Only checkExists and getJobDetail throw SchedulerException in this block.
            throw new SystemException("Unable to get job detail", e);
        }
    }

    /**
     * Turns a stored Quartz job back into a job object. A null job, or an internal spawned key,
     * gives null.
     */
    private JobDetails getJobDetails(final JobDetail quartzJob)
    {
        if (quartzJob != null && !HybrisQuartzWorker.isInternalSpawnedJob(quartzJob.getKey())) {
            final JobDataMap jobDataMap = quartzJob.getJobDataMap();
            final Serializable jobParams = (Serializable) jobDataMap.get("__hybris_job_params__");

            final Object workerObj = jobDataMap.get("__hybris_job_worker__");
            final Worker worker;
            // Worker objects stored directly come back as they are, checked as JobWorker first,
            // then as StatefulJobWorker.
            if (workerObj instanceof JobWorker) {
                worker = (JobWorker)workerObj;
            }else if(workerObj instanceof StatefulJobWorker) {
                worker = (StatefulJobWorker)workerObj;
            }else if (workerObj instanceof String) {
                // A stored bean name is resolved from the application context as a Worker (a
                // JobWorkerBean or a StatefulJobWorkerBean).
                worker = applicationContext.getBean((String) workerObj, Worker.class);
            } else {
                throw new SystemException("Not support worker: " + workerObj.toString());
            }

            final String tenant = jobDataMap.getString("__hybris_job_tenant__");
            final JobTenantScope scope = (JobTenantScope) jobDataMap.get("__hybris_job_tenant_scope__");
            final boolean registerOnStartup = jobDataMap.getBoolean("__hybris_register_on_startup__");

            // When a tenant is set outside single-tenant mode, a stored tenant other than the
            // current one throws here, and so does the all-tenants group.
            assureTenantContext(null, tenant);

            final AbstractBaseJob job;
            // Multi-tenant jobs are rebuilt from their scope rather than a tenant, since their
            // stored tenant is the all-tenants marker.
            if (isMultiTenant(tenant)) {
                job = WorkerExecutorJobFactory.createExecutorJob(worker, quartzJob.getKey().getName(), scope, jobParams);
            }
            else {
                job = WorkerExecutorJobFactory.createExecutorJob(worker, quartzJob.getKey().getName(), tenant, jobParams);
            }
            job.setRegisterOnStartup(registerOnStartup);
            return job;
        }
        return null;
    }


    /**
     * Looks only at executions running on this scheduler instance. The first one whose job detail
     * equals the job's has its firing trigger paused, and the method returns true. The job's other
     * triggers keep firing, and the running execution goes on.
     */
    public boolean pauseCurrentExecutionIfAny(final JobDetails jobDetails)
    {
        return runInContext(new SchedulerContextCall<Boolean>(jobDetails) {
            @Override
            public Boolean call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                final List<JobExecutionContext> currentlyExecutingJobs = scheduler.getCurrentlyExecutingJobs();
                for (final JobExecutionContext currentlyExecutingJob : currentlyExecutingJobs) {
                    if (currentlyExecutingJob.getJobDetail().equals(quartzJob)) {
                        scheduler.pauseTrigger(currentlyExecutingJob.getTrigger().getKey());
                        return true;
                    }
                }
                return false;
            }
        }).booleanValue();
    }

    public Serializable getStatus(final JobDetails jobDetails)
    {
        // Only the job's name is passed to the data service.
        return getStatus(jobDetails.getJobName());
    }

    @Override
    public Serializable getStatus(final String jobName)
    {
        return jobDataService.getStatus(jobName);
    }

    @Override
    public void onApplicationEvent(final TenantsRemovingEvent event)
    {
        // Events that are not local are ignored.
        if (!event.isLocal()) {
            return;
        }
        for (final String tenant : event.getTenants()) {
            // Each tenant's jobs are listed with the same tenant check and internal-job filter as
            // getAll(tenant).
            for (final JobDetails job : getAll(tenant)) {
                // Each delete has its own runInContext, so without an active transaction each one
                // gets its own transaction. Unlike delete, this also removes jobs flagged to
                // register on startup.
                runInContext(new SchedulerContextCall<Void>(job) {
                    @Override
                    public Void call(final JobDetail quartzJob, final String tenant) throws SchedulerException {
                        scheduler.deleteJob(quartzJob.getKey());
                        return null;
                    }
                });

            }
        }
    }

}
