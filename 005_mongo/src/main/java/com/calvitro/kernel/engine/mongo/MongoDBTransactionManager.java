package com.calvitro.kernel.engine.mongo;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The transaction manager of a setup where MongoDB is the only engine. MongoDB has no transactions:
 * this manager only marks where a transaction begins and ends, so that the PersistenceManager, which
 * lives in a Spring transaction with synchronization, runs on this engine. Writes reach the server
 * when the PersistenceManager flushes; a rollback undoes nothing. A new transaction started inside
 * another (REQUIRES_NEW, as the sequence service does) suspends the outer one.
 */
public class MongoDBTransactionManager extends AbstractPlatformTransactionManager {

    private static final long serialVersionUID = 1L;

    @Override
    protected Object doGetTransaction() {
        return new MongoDBTransaction(TransactionSynchronizationManager.hasResource(this));
    }

    @Override
    protected boolean isExistingTransaction(final Object transaction) {
        return ((MongoDBTransaction) transaction).existing;
    }

    @Override
    protected void doBegin(final Object transaction, final TransactionDefinition definition) {
        TransactionSynchronizationManager.bindResource(this, transaction);
    }

    @Override
    protected Object doSuspend(final Object transaction) {
        return TransactionSynchronizationManager.unbindResource(this);
    }

    @Override
    protected void doResume(final Object transaction, final Object suspendedResources) {
        TransactionSynchronizationManager.bindResource(this, suspendedResources);
    }

    @Override
    protected void doCommit(final DefaultTransactionStatus status) {
        // nothing to commit: the writes are already on the server
    }

    @Override
    protected void doRollback(final DefaultTransactionStatus status) {
        // nothing to roll back
    }

    @Override
    protected void doSetRollbackOnly(final DefaultTransactionStatus status) {
        // a participating transaction that fails has nothing to undo either
    }

    @Override
    protected void doCleanupAfterCompletion(final Object transaction) {
        TransactionSynchronizationManager.unbindResource(this);
    }

    /**
     * Whether a transaction of this manager was running on the thread when this one was asked for.
     */
    private static class MongoDBTransaction {
        private final boolean existing;

        MongoDBTransaction(final boolean existing) {
            this.existing = existing;
        }
    }
}
