/*
 * Turns the aggregation models found by the scanner into tracked types and attributes, and into
 * jobs on the scheduler. When the scheduler-initialized event arrives, each model is passed to
 * scheduleJob. That call creates a cron job when jobs are enabled and none exists yet, and deletes
 * an existing job when jobs are disabled. If initialAggregation is set, every model is then also
 * run once. A recalculation event runs jobs once, narrowed by the event's class names and tenants.
 * The four setters must have run before any event arrives.
 */
package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.AggregationRecalculationEvent;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.JobTenantScope;
import com.calvitro.kernel.api.JobWorkerBean;
import com.calvitro.kernel.api.KernelSchedulerInitializedEvent;
import com.calvitro.kernel.scheduler.WorkerExecutorJob;
import com.calvitro.kernel.services.tracking.TrackingDefinitionProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class DefaultAggregationDiscovery implements TrackingDefinitionProvider, ApplicationListener<ApplicationEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultAggregationDiscovery.class);

    private static final String DOT = ".";

    private JobSchedulerService jobSchedulerService;

    private JobWorkerBean aggregationWorker;

    /**
     * When true, every model is run once for all tenants right after the cron jobs are set up at
     * scheduler start.
     */
    private boolean initialAggregation;

    /**
     * Controls both sides of scheduleJob: true allows new cron jobs, and false removes any job
     * that already exists for a model.
     */
    private boolean enableJobs;

    /**
     * Sole source of models and attribute maps; every method here asks it again rather than
     * keeping its own copy.
     */
    private final AggregationPojoScanner aggregationPojoScanner;

    public DefaultAggregationDiscovery(AggregationPojoScanner aggregationPojoScanner)
    {
        this.aggregationPojoScanner = aggregationPojoScanner;
    }

    @Override
    public Set<String> getTrackedTypeCodes()
    {
        return aggregationPojoScanner.getTypeAggregationModels().keySet();
    }

    @Override
    public Set<String> getTrackedAttributes(String typeCode)
    {
        return getAttributes(typeCode);
    }

    @Override
    public Set<String> getTrackedTransitiveAttributes(String typeCode)
    {
        return getTransitiveAttributes(typeCode);
    }

    public Collection<AggregationModel> getAllAggregationModels()
    {
        return aggregationPojoScanner.getAllAggregationModels();
    }

    public Set<String> getAttributes(String typeCode)
    {
        Set<String> attributes = aggregationPojoScanner.getAggregationAttributes().get(typeCode);
        // A type code the scanner does not know gives an empty set, never null, so callers can
        // iterate without a null check; getTransitiveAttributes below follows the same rule.
        return attributes == null ? Collections.<String> emptySet() : attributes;
    }

    public Set<String> getTransitiveAttributes(String typeCode)
    {
        Set<String> attributes = aggregationPojoScanner.getAggregationTransitiveAttributes().get(typeCode);
        return attributes == null ? Collections.<String> emptySet() : attributes;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        // Scheduling runs before the optional one-off run, and each step asks the scanner for the
        // full model collection separately.
        if(event instanceof KernelSchedulerInitializedEvent)
        {
            LOG.info("Initialize live data service");
            scheduleJobs(aggregationPojoScanner.getAllAggregationModels());

            if(initialAggregation)
            {
                runOnceJobs(aggregationPojoScanner.getAllAggregationModels());
            }

        }
        else if(event instanceof AggregationRecalculationEvent)
        {
            recalculateAggregation((AggregationRecalculationEvent)event);
        }
    }


    private void recalculateAggregation(AggregationRecalculationEvent aggregationRecalculationEvent)
    {
        final Collection<AggregationModel> models;
        final Set<String> classNameSet = aggregationRecalculationEvent.getClassNameSet();
        // A null or empty class-name set means every model is recalculated; otherwise only the
        // models the scanner retains for those names are used.
        if (classNameSet == null || classNameSet.isEmpty())
        {
            models = aggregationPojoScanner.getAllAggregationModels();
        }
        else
        {
            models = aggregationPojoScanner.retainAggregationModels(classNameSet);
        }
        final Set<String> tenants = aggregationRecalculationEvent.getTenants();
        // With no tenants given, one job per model runs with all-tenant scope; with tenants {a, b}
        // and 3 models, runOnceJob is called 6 times, tenant by tenant.
        if (tenants == null || tenants.isEmpty())
        {
            runOnceJobs(models);
        }
        else
        {
            runOnceJobs(models, tenants);
        }
    }


    private void scheduleJobs(Collection<AggregationModel> models)
    {
        // These branches only log; the loop below still runs when jobs are disabled, because
        // scheduleJob is also where existing jobs get deleted.
        if(enableJobs)
        {
            LOG.info("Scheduling aggregation jobs with cron expression");
        }
        else
        {
            LOG.info("Aggregation jobs NOT scheduled because of kernel.aggregation.enableJobs=false");
        }
        for(final AggregationModel model : models)
        {
            scheduleJob(model);
        }
    }

    private void runOnceJobs(Collection<AggregationModel> models)
    {
        LOG.info("Runing aggregation jobs for recalculation");
        for(final AggregationModel model : models)
        {
            runOnceJob(model);
        }
    }

    private void runOnceJobs(Collection<AggregationModel> models, Collection<String> tenants)
    {
        LOG.info("Runing aggregation jobs for recalculation");
        for(final String tenant : tenants)
        {
            for(final AggregationModel model : models)
            {
                runOnceJob(model, tenant);
            }
        }
    }

    private void scheduleJob(AggregationModel model)
    {
        // Jobs are looked up by the POJO class name, the same name each job below is created with,
        // so there is at most one cron job per POJO class.
        final JobDetails oldJob = jobSchedulerService.get(model.getPojo().getName());
        // schedule only when no job exists yet and a cron expression is set
        if(enableJobs && oldJob == null && !model.getCronExpression().isEmpty())
        {
            // Cron jobs run with all-tenant scope and carry the model's POJO class.
            final WorkerExecutorJob job = new WorkerExecutorJob(aggregationWorker, model.getPojo().getName(),
                            JobTenantScope.ALL_TENANT, model.getPojo());
            job.setCronExpression(model.getCronExpression());
            jobSchedulerService.scheduleJob(job);
        }
        // With jobs enabled, an existing job is left as it is, so a changed cron expression on the
        // model does not replace it.
        if(oldJob != null && !enableJobs)
        {
            jobSchedulerService.delete(oldJob);
        }
    }

    private void runOnceJob(AggregationModel model)
    {
        // A one-off run with no cron expression; it uses all-tenant scope like the cron job.
        WorkerExecutorJob job = new WorkerExecutorJob(aggregationWorker, model.getPojo().getName(),
                        JobTenantScope.ALL_TENANT, model.getPojo());
        jobSchedulerService.runOnce((JobDetails) job);
        LOG.info("Scheduled aggregation job {} for all initialized tenants", job.getJobName());
    }

    private void runOnceJob(final AggregationModel model, final String tenantId)
    {
        // Same job as above, except that a single tenant id replaces the all-tenant scope.
        final WorkerExecutorJob job = new WorkerExecutorJob(aggregationWorker, model.getPojo().getName(),
                        tenantId, model.getPojo());
        jobSchedulerService.runOnce((JobDetails) job);
        LOG.info("Scheduled aggregation job {} for tenant {}", job.getJobName(), tenantId);
    }

    @Required
    public void setJobSchedulerService(JobSchedulerService jobSchedulerService)
    {
        this.jobSchedulerService = jobSchedulerService;
    }

    @Required
    public void setAggregationWorker(JobWorkerBean aggregationWorker)
    {
        this.aggregationWorker = aggregationWorker;
    }

    @Required
    public void setInitialAggregation(boolean initialAggregation)
    {
        this.initialAggregation = initialAggregation;
    }

    @Required
    public void setEnableJobs(boolean enableJobs)
    {
        this.enableJobs = enableJobs;
    }
}
