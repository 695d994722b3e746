/*
 * Runs a wrapped batch processor on each batch, either directly or inside a Spring transaction,
 * depending on the transactional flag. process chooses the path. On failure it rethrows: a
 * ValidationException unchanged, anything else wrapped in a ServiceException. If open has set
 * ignoreErrors, it instead logs the batch and returns null. With transactional true, the
 * transaction manager must be set before process runs.
 */
package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.persistence.importing.streaming.BatchProcessor;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntityUtils;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;

import java.util.Collection;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * This batch processor makes sure, that input is processed within one transaction.
 */
public class TransactionProcessorWrapper implements BatchProcessor<Map<String, Object>>, StreamingProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionProcessorWrapper.class);

    private PlatformTransactionManager transactionManager;

    /**
     * Defaults to false, so batches run without a transaction unless setTransactional(true) is
     * called.
     */
    private boolean transactional;

    /**
     * This wrapper never forwards open or close calls to the wrapped processor.
     */
    private final BatchProcessor<Map<String, Object>> batchProcessor;

    private boolean ignoreErrors;

	public TransactionProcessorWrapper(BatchProcessor<Map<String, Object>> batchProcessor) {
        this.batchProcessor = batchProcessor;
    }

    @Override
    public Iterable<ImportEntity<Map<String, Object>>> process(Iterable<ImportEntity<Map<String, Object>>> input) {
        try {
        	if (!transactional) {
                return updateWithoutTransaction(input);
            }
            // A runtime exception from the wrapped processor makes the template roll back the
            // transaction. It then reaches the catch blocks below.
            return updateInTransaction(input);
        } catch (ValidationException e) {
        	if (!ignoreErrors) {
        		throw e;
            }
        	ImportEntityUtils.dumpImportEntity(LOG, "Error during import {}", input);
        } catch (Exception e) {
        	if (!ignoreErrors) {
        		throw new ServiceException("Error in streaming import.", e);
            }
        	ImportEntityUtils.dumpImportEntity(LOG, "Error during import {}", input);
        }
        // Reached only after an error has been ignored, so a failed batch yields null instead of
        // the entities.
        return null;
    }

    @Override
    public Collection<ImportEntity<Map<String, Object>>> flush() {
        return null;
    }

    private Iterable<ImportEntity<Map<String, Object>>> updateInTransaction(final Iterable<ImportEntity<Map<String, Object>>> records) {
        // A new template is created for each batch. PROPAGATION_REQUIRED joins a transaction
        // already active on the thread, or starts a new one if none exists.
        TransactionTemplate transactionTemplate = new TransactionTemplate(this.transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRED);
        return transactionTemplate.execute(
                new TransactionCallback<Iterable<ImportEntity<Map<String, Object>>>>() {
                    @Override
                    public Iterable<ImportEntity<Map<String, Object>>> doInTransaction(TransactionStatus status) {
                        // The wrapped processor's result becomes the template's return value and
                        // so the result of process.
                        return batchProcessor.process(records);
                    }
                });
    }

    private Iterable<ImportEntity<Map<String, Object>>> updateWithoutTransaction(final Iterable<ImportEntity<Map<String, Object>>> records) {
        return this.batchProcessor.process(records);
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }

	@Override
	public void open(ImportContext importContext) {
		// With a null context, ignoreErrors keeps its previous value.
		if (null != importContext) {
			this.ignoreErrors = importContext.isIgnoreErrors();
		}
	}

	@Override
	public void close(Throwable e) {
		//nothing to do
		
	}
}
