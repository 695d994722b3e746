/*
 * Builds the job instance for each trigger fire. The Quartz property-setting factory creates the
 * job and copies job data into its setters. The result must be the scheduler's worker job class,
 * and it is then given the tenant context service, the application context and the job data
 * service it needs to run. Both required setters and the application context must be set before
 * the first fire, since newJob hands over whatever the fields hold.
 */
package com.calvitro.kernel.scheduler;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.InitAware;
import com.calvitro.kernel.scheduler.data.JobDataService;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.simpl.PropertySettingJobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class HybrisQuartzJobFactory extends PropertySettingJobFactory implements ApplicationContextAware, InitAware
{

    private TenantContextService tenantContextService;

    private ApplicationContext applicationContext;

    private JobDataService jobDataService;

    public HybrisQuartzJobFactory() {
        // Job data holds entries that may have no matching setter on the job; these calls keep
        // such entries from raising errors or warnings.
        setThrowIfPropertyNotFound(false);
        setWarnIfPropertyNotFound(false);
    }

    @Override
    public Job newJob(final TriggerFiredBundle bundle, final Scheduler scheduler) throws SchedulerException {

        final Job job = super.newJob(bundle, scheduler);
        // A null from the superclass is passed on unchanged.
        if (job == null) {
            return null;
        }

        // A job of any other class fails with IllegalArgumentException naming both classes; the
        // message is built on every call.
        Preconditions.checkArgument(job instanceof HybrisQuartzWorker,
            new StringBuilder().append("cannot create non Hybris Worker : ").append(job.getClass()).append(" expected ")
                .append(HybrisQuartzWorker.class).toString());

        final HybrisQuartzWorker yJob = (HybrisQuartzWorker) job;
        yJob.setTenantContextService(tenantContextService);
        yJob.setApplicationContext(applicationContext);
        yJob.setJobDataService(jobDataService);

        return yJob;

    }

    /**
     * @param tenantContextService
     *           the tenantContextService to set
     */
    @Required
    public void setTenantContextService(final TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * @param jobDataService
     *           the jobDataService to set
     */
    @Required
    public void setJobDataService(final JobDataService jobDataService) {
        this.jobDataService = jobDataService;
    }

}
