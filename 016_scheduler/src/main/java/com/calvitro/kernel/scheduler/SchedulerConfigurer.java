/*
 * Derives Quartz job-store settings from the database name the DDL generator reports. The driver
 * delegate and lock handler getters turn "AUTO" into a class name chosen for that database. HsqlDb
 * forces clustering and in-lock trigger acquisition off, whatever was configured. After injection
 * it warns about HsqlDb and refuses to start when there are too few JDBC connections for the
 * thread pool plus a fixed margin. Every getter reads ddlGenerator, so it must be injected first.
 */
package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;
import com.calvitro.kernel.scheduler.delegate.HanaDbDelegate;

import org.apache.commons.lang.StringUtils;
import org.quartz.impl.jdbcjobstore.HSQLDBDelegate;
import org.quartz.impl.jdbcjobstore.MSSQLDelegate;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.impl.jdbcjobstore.UpdateLockRowSemaphore;
import org.quartz.impl.jdbcjobstore.oracle.OracleDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

public class SchedulerConfigurer implements InitializingBean
{

    private static final Logger LOG = LoggerFactory.getLogger(SchedulerConfigurer.class);

    /**
     * Connections needed beyond the thread pool size; afterPropertiesSet requires at least pool
     * size plus this.
     */
    private static final int THREAD_POOL_MARGIN = 4;

    private DdlGenerator ddlGenerator;

    private String driverDelegateClass;
    private boolean acquireTriggersWithinLock;
    private boolean clustered;

    private String lockHandlerClass;

    private int maxThreadPoolSize;
    private int maxJdbcConnections;

    /**
     * "AUTO" in any letter case maps the database name to a delegate, using StdJDBCDelegate for
     * unlisted names. Any other non-empty value is returned as configured, and null or empty gives
     * StdJDBCDelegate. Example: "auto" with "MsSql" returns MSSQLDelegate's class name. Database
     * names are matched case-sensitively.
     */
    public String getDriverDelegateClass()
    {
        if ("AUTO".equalsIgnoreCase(driverDelegateClass))
        {
            switch (ddlGenerator.getDatabaseName())
            {
                case "sap":
                    return HanaDbDelegate.class.getName();
                case "HsqlDb":
                    return HSQLDBDelegate.class.getName();
                case "MsSql":
                    return MSSQLDelegate.class.getName();
                case "Oracle10":
                case "Oracle":
                case "Oracle9":
                    return OracleDelegate.class.getName();
                default:
                    LOG.info("Choosing (AUTO) StdJDBCDelegate for db name " + ddlGenerator.getDatabaseName());
                    return StdJDBCDelegate.class.getName();
            }
        }
        if (!StringUtils.isEmpty(driverDelegateClass))
        {
            LOG.info("Choosing driverDelegateClass: " + driverDelegateClass + " for db name " + ddlGenerator.getDatabaseName());
            return driverDelegateClass;
        }
        LOG.info("Choosing StdJDBCDelegate for db name " + ddlGenerator.getDatabaseName());
        return StdJDBCDelegate.class.getName();
    }

    public void setDriverDelegateClass(final String driverDelegateClass)
    {
        this.driverDelegateClass = driverDelegateClass;
    }

    /**
     * For HsqlDb this returns false whatever was configured; for other databases it returns the
     * configured flag.
     */
    public boolean isAcquireTriggersWithinLock()
    {
        if ("HsqlDb".equals(ddlGenerator.getDatabaseName()))
        {
            return false;
        }
        return acquireTriggersWithinLock;
    }

    @Required
    public void setAcquireTriggersWithinLock(final boolean acquireTriggersWithinLock)
    {
        this.acquireTriggersWithinLock = acquireTriggersWithinLock;
    }

    /**
     * Same HsqlDb override as isAcquireTriggersWithinLock.
     */
    public boolean isClustered()
    {
        if ("HsqlDb".equals(ddlGenerator.getDatabaseName()))
        {
            return false;
        }
        return clustered;
    }

    @Required
    public void setClustered(final boolean clustered)
    {
        this.clustered = clustered;
    }


    @Override
    public void afterPropertiesSet()
    {
        if ("HsqlDb".equals(ddlGenerator.getDatabaseName()))
        {
            LOG.warn("************************************************************");
            LOG.warn("*** Scheduler working with Hsql database.                ***");
            LOG.warn("*** This configuration is unsupported by Quartz.         ***");
            LOG.warn("*** Expect deadlocks and other synchronisation problems. ***");
            LOG.warn("************************************************************");
        }
        // Example: a pool size of 10 needs at least 14 connections, and 13 throws SystemException
        // so the bean fails to initialize. If neither setter was called, both values are 0 and the
        // check fails, since 0 is below 4.
        if (maxJdbcConnections < maxThreadPoolSize + THREAD_POOL_MARGIN)
        {
            throw new SystemException("Number of connections too low to start scheduler. " +
                    "Minimal number of connections should be " + (maxThreadPoolSize + THREAD_POOL_MARGIN) +
                    ". Increase number of connections or reduce thread pool size.");
        }
    }

    /**
     * With "AUTO" (any case), only MsSql, Oracle10, Oracle9 and MySQL5 get UpdateLockRowSemaphore.
     * Every other name, "Oracle" included, gets an empty string. Any non-AUTO value, null or empty
     * included, is returned unchanged, unlike getDriverDelegateClass.
     */
    public String getLockHandlerClass()
    {
        if ("AUTO".equalsIgnoreCase(lockHandlerClass))
        {
            switch (ddlGenerator.getDatabaseName())
            {
                case "MsSql":
                case "Oracle10":
                case "Oracle9":
                case "MySQL5":
                    return UpdateLockRowSemaphore.class.getName();
                default:
                    return "";
            }
        }
        return lockHandlerClass;
    }

    @Required
    public void setLockHandlerClass(final String lockHandlerClass)
    {
        this.lockHandlerClass = lockHandlerClass;
    }

    public void setMaxThreadPoolSize(final int maxThreadPoolSize)
    {
        this.maxThreadPoolSize = maxThreadPoolSize;
    }

    /**
     * Checked against the thread pool size in afterPropertiesSet.
     */
    public void setMaxJdbcConnections(final int maxJdbcConnections)
    {
        this.maxJdbcConnections = maxJdbcConnections;
    }

    @Required
    public void setDdlGenerator(DdlGenerator ddlGenerator)
    {
        this.ddlGenerator = ddlGenerator;
    }
}
