/*
 * Hands out per-tenant sequence numbers by reserving them from a SequenceProvider in blocks and
 * serving the rest from memory. getNextNumber finds the Sequence holder for the current tenant and
 * name and locks it. It then either increments the holder's cached counter or, once the block is
 * used up, asks the provider for a new start value in a fresh transaction. Spring must call the
 * setters and then afterPropertiesSet, which picks the single provider that every call uses.
 */
package com.calvitro.kernel.services.sequence;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.SequenceService;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.persistence.SequenceProvider;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public class DefaultSequenceService implements SequenceService, InitializingBean {
    public static final Logger LOG = LoggerFactory.getLogger(DefaultSequenceService.class);
    private TenantContextService tenantContextService;

    // configured in context
    private Collection<SequenceProvider> sequenceProviders;
    @Qualifier("transactionManager")
    private PlatformTransactionManager transactionManager;
    private SequenceProvider sequenceProvider;
    // This configuration parameter controls the trade-of between speed and number of used numbers in case of
    // JVM restart. The bigger cacheSize is, the lower impact on used numbers sequence after a JVM restart would have.
    // However, with bigger cache used up to cacheSize-1 numbers could be 'lost',
    // so the number sequence would have gaps.
    private int cacheSize;

    // maximum number of attempts to request sequence block from the database
    private int maxAttempts;

    // name of the sequence provider to select; optional if only one provider is configured
    private String providerBeanName;

    /**
     * Holders keyed by tenant id and sequence name. Entries are never removed, and their counters
     * live only in memory.
     */
    private final ConcurrentHashMap<String, Sequence> sequences = new ConcurrentHashMap();

    /**
     * Doing the lookup and then putIfAbsent makes racing threads end up with the same holder, so
     * getNextNumber locks one object per key. For example, tenant 't1' and sequence 'order' give
     * the key 't1|order'.
     */
    private Sequence getSequence(String tenantId, String sequenceName) {
        String sequenceId = tenantId + "|" + sequenceName;
        Sequence s = this.sequences.get(sequenceId);
        if (s == null) {
            s = new Sequence();
            Sequence old = this.sequences.putIfAbsent(sequenceId, s);
            if (old != null) {
                s = old;
            }
        }
        return s;
    }

    @Override
    public long getNextNumber(String sequenceName) {
        String tenantId = tenantContextService.getCurrentTenant();
        Sequence sequence = getSequence(tenantId, sequenceName);

        // Locking each holder separately lets different sequences proceed in parallel. Because the
        // provider call below also runs under this lock, only one thread refills a given block.
        synchronized (sequence) {

            // return cached value if exists
            if (sequence.currentValue < sequence.cachedValue) {
                // Example: a fetch that returned 100 with cacheSize 10 leaves cachedValue at 110,
                // so the next calls return 101 through 110 from here. A new holder starts with
                // both counters at 0, so its first call goes to the provider.
                long ret = ++sequence.currentValue;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Returning next cached number '{}' from sequence '{}' for tenant '{}'", new String[]{String.valueOf(ret), sequenceName, tenantId});
                }
                return ret;
            }

            // fetch sequence block from the database
            long result = 0;
            // A result of 0 counts as a failure and is retried. If maxAttempts is 0 or less, the
            // loop never runs and the exception below is thrown.
            for (int i = 0; i < maxAttempts && result == 0; ++i) {
                result = invokeSequenceProviderInTransaction(tenantId, sequenceName);
            }
            if (result == 0) {
                throw new ServiceException("Unable to obtain next sequence number. Sequence name: " + sequenceName + ", tenantId: " + tenantId + "," + " number of attempts: " + maxAttempts);
            }
            sequence.currentValue = result;
            sequence.cachedValue = sequence.currentValue + this.cacheSize;

            if (LOG.isDebugEnabled()) {
                LOG.debug("Returning next number '{}' from sequence '{}' for tenant '{}'", new String[]{String.valueOf(result), sequenceName, tenantId});
            }
            return sequence.currentValue;
        }
    }

    /**
     * PROPAGATION_REQUIRES_NEW suspends any caller transaction, so the provider's work commits on
     * its own and is kept even if the caller later rolls back.
     */
    private long invokeSequenceProviderInTransaction(String tenantId, String sequenceName) {
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

        return transactionTemplate.execute(status -> sequenceProvider.getNextNumber(tenantId, sequenceName, cacheSize));
    }

    @Required
    public void setTenantContextService(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    @Required
    public void setSequenceProviders(Collection<SequenceProvider> sequenceProviders) {
        this.sequenceProviders = sequenceProviders;
    }

    @Required
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Required
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    @Required
    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * With a providerBeanName set, the last provider whose getSequenceProviderName matches is
     * chosen. Without a name, exactly one provider must be configured. Two or more leave
     * sequenceProvider null, which raises the exception with a null name.
     */
    public void afterPropertiesSet() throws Exception {
        if (sequenceProviders == null || sequenceProviders.isEmpty()) {
            throw new ServiceException("Please configure at least one SequenceProvider in application context");
        }

        // select sequence provider (only one used)
        if (providerBeanName != null && !providerBeanName.isEmpty()) {
            for (SequenceProvider provider : sequenceProviders) {
                if (providerBeanName.equals(provider.getSequenceProviderName())) {
                    sequenceProvider = provider;
                }
            }
        } else if (sequenceProviders.size() == 1) {
            sequenceProvider = sequenceProviders.iterator().next();
        }

        if (sequenceProvider == null) {
            throw new ServiceException("Cannot find SequenceProvider for name: " + providerBeanName);
        }
    }

    public SequenceProvider getSequenceProvider() {
        return sequenceProvider;
    }

    public void setProviderBeanName(String providerBeanName) {
        this.providerBeanName = providerBeanName;
    }

    /**
     * currentValue is the last number handed out, and cachedValue is the highest number that can
     * be served without a fetch. Both are touched only under a lock on the instance.
     */
    private static class Sequence {
        long currentValue;
        long cachedValue;

        private Sequence() {
        }
    }
}
