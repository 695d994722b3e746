/*
 * Sets up the Quartz schema and scheduler in response to kernel events. On KernelInitializedEvent
 * it creates the Quartz tables from a classpath XML model with the configured table prefix. It
 * then starts the scheduler, schedules the startup jobs in one transaction and publishes
 * KernelSchedulerInitializedEvent. On KernelUpToDateEvent it only starts the scheduler, and other
 * events are ignored. After scheduling, the job list holds only the jobs actually registered.
 */
package com.calvitro.kernel.scheduler;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.JobDetails;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.KernelInitializedEvent;
import com.calvitro.kernel.api.KernelSchedulerInitializedEvent;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.sql.DataSource;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ReflectionUtils;

public class SchedulerDatabasePopulator implements ApplicationListener<ApplicationEvent>, ApplicationContextAware
{
    private static final Logger LOG = LoggerFactory.getLogger(SchedulerDatabasePopulator.class);
    /**
     * DdlUtils XML model of the Quartz tables, read once per populate call.
     */
    public static final String CLASSPATH_QUARTZ_DB_XML = "classpath:/quartz_db.xml";
    /**
     * Every occurrence of this text in the model is replaced by tablePrefix before parsing.
     */
    private static final String ORIGINAL_TABLE_PREFIX = "QRTZ_";
    private DataSource dataSource;

    /**
     * Starts empty so scheduleJobs works without setJobs, and setJobs rejects null.
     */
    private List<JobDetails> jobs = Collections.emptyList();
    private JobSchedulerService jobSchedulerService;
    private boolean loadJobsOnStartup;
    private PlatformTransactionManager transactionManager;
    private DdlGenerator ddlGenerator;
    private String tablePrefix;

    private ApplicationContext applicationContext;
    private Scheduler quartzJobScheduler;

    /**
     * Does nothing unless loadJobsOnStartup is set. Each scheduleJob call shares one transaction,
     * and the first failure marks it rollback-only and throws SystemException, leaving jobs
     * unchanged. Example: 5 jobs, 3 of them marked register-on-startup and all succeeding, log
     * "Scheduled jobs 3 of 5" and leave those 3 in jobs.
     */
    private void scheduleJobs()
    {
        LOG.info("Scheduling hybris jobs ...");
        final TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);

        transactionTemplate.execute(new TransactionCallbackWithoutResult()
        {
            @Override
            protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus)
            {
                if (loadJobsOnStartup)
                {
                    final List<JobDetails> registeredJobs = new ArrayList<>(jobs.size());

                    for (final JobDetails job : jobs)
                    {
                        if (job.isRegisterOnStartup())
                        {
                            try
                            {
                                jobSchedulerService.scheduleJob(job);
                                registeredJobs.add(job);
                            }
                            catch (final Exception e)
                            {
                                transactionStatus.setRollbackOnly();
                                throw new SystemException("Error creating job " + job.getJobName() + ":" + job.getTenant(), e);
                            }
                        }
                    }
                    LOG.info("Scheduled jobs " + registeredJobs.size() + " of " + jobs.size());
                    // Later getJobs calls return only the jobs registered here.
                    jobs = registeredJobs;
                }
            }
        });
    }

    /**
     * When a transactional proxy applies, any current transaction is suspended for this call;
     * scheduleJobs opens its own transaction.
     */
    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void onApplicationEvent(final ApplicationEvent event)
    {
        if (event instanceof KernelInitializedEvent)
        {
            initialize();
        }
        else if (event instanceof KernelUpToDateEvent)
        {
            startScheduler();
        }
    }

    /**
     * Starts Quartz only if it is not already running, so reaching this from both events does not
     * start it twice. SchedulerException is rethrown as SystemException.
     */
    private void startScheduler()
    {
        try
        {
            LOG.info("Starting quartz job scheduler. Pool size " + quartzJobScheduler.getMetaData().getThreadPoolSize());
            if (!quartzJobScheduler.isStarted())
            {
                quartzJobScheduler.start();
                LOG.info("quartz job scheduler started");
            }
            else
            {
                LOG.info("quartz job scheduler already started");
            }
        }
        catch (SchedulerException e)
        {
            throw new SystemException(e);
        }
    }

    /**
     * The steps run in this order, and an exception in any of them skips the rest, including the
     * published event.
     */
    private void initialize()
    {
        LOG.info("Initializing hybris scheduler database schema. DataSource " + getDatasourceUrl(dataSource));
        populate();
        startScheduler();
        scheduleJobs();
        LOG.info("quartz job scheduler initialized succesfully");
        applicationContext.publishEvent(new KernelSchedulerInitializedEvent(this));
    }

    /**
     * Reads the whole resource as one string, because the "\Z" delimiter makes next() return
     * everything up to end of input. The prefix is swapped in with String.replaceAll, so "$" and
     * "\" in tablePrefix are treated as replacement syntax. DdlUtils createTables with both flags
     * true drops existing tables first and continues past errors. A missing resource surfaces as
     * SystemException.
     */
    private void populate()
    {
        try (final Scanner scanner = new Scanner(new PathMatchingResourcePatternResolver()
                .getResource(CLASSPATH_QUARTZ_DB_XML).getInputStream(), "UTF-8"))
        {
            // An empty resource makes next() throw NoSuchElementException, which is not caught
            // here.
            final String script = scanner.useDelimiter("\\Z").next();
            final DatabaseIO databaseIO = new DatabaseIO();
            databaseIO.setUseInternalDtd(true);
            databaseIO.setValidateXml(false);

            Database database = databaseIO.read(new StringReader(script.replaceAll(ORIGINAL_TABLE_PREFIX, tablePrefix)));
            final Platform platform = ddlGenerator.getPlatform();
            platform.createTables(database, true, true);
        }
        catch (final IOException e)
        {
            throw new SystemException(e);
        }
    }

    /**
     * Returns a getJdbcUrl method's result when the data source's class has one, otherwise
     * toString; the value is only logged. A null data source throws NullPointerException.
     */
    private static String getDatasourceUrl(final DataSource dataSource)
    {
        String name = dataSource.toString();
        final Method getJdbcUrl = BeanUtils.findMethodWithMinimalParameters(dataSource.getClass(), "getJdbcUrl");
        if (getJdbcUrl != null)
        {
            name = (String) ReflectionUtils.invokeMethod(getJdbcUrl, dataSource);
        }
        return name;
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setJobs(final List<JobDetails> jobs)
    {
        // Null is rejected with IllegalArgumentException, and the given list is stored without
        // copying.
        Preconditions.checkArgument(jobs != null);
        this.jobs = jobs;
    }

    public boolean isLoadJobsOnStartup()
    {
        return loadJobsOnStartup;
    }

    public void setLoadJobsOnStartup(final boolean loadJobsOnStartup)
    {
        this.loadJobsOnStartup = loadJobsOnStartup;
    }

    protected List<JobDetails> getJobs()
    {
        return jobs;
    }

    @Required
    public void setTransactionManager(final PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    @Required
    public void setDdlGenerator(final DdlGenerator ddlGenerator)
    {
        this.ddlGenerator = ddlGenerator;
    }

    @Required
    public void setTablePrefix(final String tablePrefix)
    {
        this.tablePrefix = tablePrefix;
    }

    @Required
    public void setJobSchedulerService(final JobSchedulerService jobSchedulerService)
    {
        this.jobSchedulerService = jobSchedulerService;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    @Required
    public void setQuartzJobScheduler(final Scheduler quartzJobScheduler)
    {
        this.quartzJobScheduler = quartzJobScheduler;
    }
}
