/*
 * Job entry point that recalculates one aggregation POJO: the scheduler passes the POJO class as
 * the job parameter, and execute runs AggregationService.recalculateAggregation for it inside a
 * new transaction opened through the injected transaction manager. Recalculation is skipped when
 * the service reports it as disabled. Any exception is logged with the class and tenant and not
 * rethrown. The three services must be injected through the @Required setters before execute is
 * called.
 */
package com.calvitro.kernel.services.aggregation;

import com.google.common.base.Stopwatch;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.JobWorkerBean;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Simple bridge object that allows to bind aggregation to declarative job
 * scheduling.
 */
public class AggregationWorker implements JobWorkerBean {

    private static final long serialVersionUID = -6148533926978466931L;

    private static final Logger LOG = LoggerFactory.getLogger(AggregationWorker.class);

    /**
     * The service references are transient, so they are null after deserialization until they are
     * injected again.
     */
    private transient AggregationService aggregationService;

    private transient TenantContextService tenantContextService;

    private transient PlatformTransactionManager transactionManager;

    private String beanName;

    /**
     * Runs the recalculation in a new transaction.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void execute(final Serializable params) {
        // The job parameter must be the POJO Class itself; any other value fails this cast before
        // the try block, so it is not caught there.
        final Class<?> pojoClass = (Class<?>) params;
        // The placeholder is used only in log text, so logging works without a tenant; the logs
        // inside the transaction still query the current tenant.
        final String tenant = tenantContextService.isCurrentTenantSet() ? tenantContextService.getCurrentTenant() : "{no tenant set}";
        LOG.debug("Starting jobs for " + pojoClass.getName() + ". Current tenant " + tenant);
        try {
            // Propagation.NEVER rejects calls made within an existing transaction when the call
            // goes through a Spring proxy, so the template always opens its own transaction, which
            // commits or rolls back around the recalculation.
            new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(final TransactionStatus status) {
                    final Stopwatch stopwatch = Stopwatch.createStarted();
                    LOG.debug("Aggregation job started: " + pojoClass.getName() + ", Tenant: " + tenantContextService.getCurrentTenant());
                    // Recalculation may be disabled
                    if (aggregationService.isRecalculationEnabled()) {
                        aggregationService.recalculateAggregation(pojoClass);
                    }
                    stopwatch.stop();
                    LOG.debug("Aggregation job finished: " + pojoClass.getName() + ", Tenant: " + tenantContextService.getCurrentTenant() + " in "
                            + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                }
            });
        } catch (final Exception e) {
            // Failures, including rollbacks, end here and are not rethrown, so the caller sees a
            // normal return.
            LOG.error("Aggregation job " + pojoClass.getName() + " for tenant " + tenant + " failed", e);
        }
    }

    @Required
    public void setTenantContextService(final TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    @Required
    public void setTransactionManager(final PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Required
    public void setAggregationService(final AggregationService aggregationService) {
        this.aggregationService = aggregationService;
    }

    @Override
    public void setBeanName(final String name) {
        this.beanName = name;
    }

    @Override
    public String getBeanName() {
        return beanName;
    }

}
