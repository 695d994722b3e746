/*
 * Buffers import records and writes them through the persistence service in batches, registering
 * each written batch with the shared ImportCacheSynchronizer. CREATE records are first filled with
 * defaults and validated, and null or empty records are dropped. With ignoreErrors every record is
 * written alone, and failures are logged and skipped. Otherwise batches are written in a REQUIRED
 * transaction, and failures propagate.
 */
package com.calvitro.kernel.persistence.importing;

import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.DefaultValuesService;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.ConversionService;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A helper class for ImportService to group multiple records into batches and submit them to the persistence service as
 * batch operation. Uses the TransactionTemplate internally for transaction handling. Clients must call the flush()
 * method to submit the remaining records.
 */
public class ImportBatchCollector
{
	private static final Logger LOG = LoggerFactory.getLogger(ImportBatchCollector.class);
	private final PersistenceService persistenceService;
	private final ImportEntityDecorator entityDecorator;
	private final ImportEntityValidator entityValidator;
	private final PlatformTransactionManager transactionManager;
	private final long importBatchSize;
	private final boolean ignoreErrors;
	/**
	 * Counts records accepted into the buffer before they are written; with ignoreErrors it
	 * includes records whose write then failed.
	 */
	private long recordsProcessed = 0;
	private final ImportCacheSynchronizer cacheSynch;
	private final List<BatchUpdateInput> records = new LinkedList<BatchUpdateInput>();

	public ImportBatchCollector(PersistenceService persistenceService, TypeSystem typeSystem,
			DefaultValuesService defaultValuesService, ConversionService conversionService, ImportKeyCreator keyCreator,
			PlatformTransactionManager transactionManager, long importBatchSize, boolean ignoreErrors,
			ImportCacheSynchronizer cacheSynch)
	{
		this.persistenceService = persistenceService;
		this.transactionManager = transactionManager;
		this.importBatchSize = importBatchSize;
		this.ignoreErrors = ignoreErrors;
		this.cacheSynch = cacheSynch;
		this.entityValidator = new ImportEntityValidator(typeSystem, conversionService);
		this.entityDecorator = new ImportEntityDecorator(defaultValuesService);
	}

	public long getProcessedCnt()
	{
		return recordsProcessed;
	}

	public void collect(EntityRecord record, CrudEnum operation)
	{
		EntityRecord value = record;
		if (operation == CrudEnum.CREATE)
		{
			//no decoration for update
			value = entityDecorator.decorate(record);
			entityValidator.validate(value);
		}
		collectInternal(value, operation);
	}

	private void collectInternal(EntityRecord record, CrudEnum operation)
	{
		// Drops null results and records with no values, so they neither count nor reach a batch.
		if (record == null || record.getValuesMap().isEmpty())
		{
			return;
		}
		recordsProcessed++;
		records.add(new BatchUpdateInput(operation, record));

		// persist every importBatchSize records, or each record when errors are ignored
		if (ignoreErrors || records.size() >= importBatchSize)
		{
			flush();
		}
	}

	public void flush()
	{
		if (records.size() > 0)
		{
			// ignoreErrors flushes after every add, so the buffer holds a single record here,
			// which is why only element 0 is logged.
			if (ignoreErrors)
			{
				try
				{
					persistenceService.batchUpdate(records);
				}
				catch (Exception e)
				{
					LOG.debug("Ignored record during import. Error: " + e.getMessage() + ", Record : "
							+ records.get(0).getEntityRecord());
					// and simply ignore errors 
					LOG.trace("Ignored error during import", e);
				}
				finally
				{
					// Runs even after a failed write, so keys of the attempted records are still
					// registered for invalidation.
					cacheSynch.registerUpdates(records);
				}
			}
			else
			{
				TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
				// Joins the caller's transaction when one is active, so the batch commits or rolls
				// back with it.
				transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRED);
				transactionTemplate.execute(new TransactionCallbackWithoutResult()
				{
					@Override
					protected void doInTransactionWithoutResult(TransactionStatus status)
					{
						try
						{
							// Binds the synchronizer to this transaction, which may be new, so its
							// transactional keys are invalidated after it completes.
							cacheSynch.syncWithTransaction();
							persistenceService.batchUpdate(records);
						}
						finally
						{
							cacheSynch.registerUpdates(records);
						}
					}
				});
			}
			// Empties the buffer for the next batch; on the transactional path an exception from
			// the write skips this step.
			records.clear();
		}
	}
}
