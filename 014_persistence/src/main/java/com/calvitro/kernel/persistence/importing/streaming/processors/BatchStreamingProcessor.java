package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.google.common.collect.ImmutableList;
import com.calvitro.kernel.persistence.importing.streaming.BatchProcessor;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Batch processor that packs group of buffered entities into a set that is returned by process(...) method when the
 * number of accumulated entities will reach a limitation (import batch size) or if the ignore fail flag is set.
 * If there's any leftovers in records collection then those records will be returned by flush() method of this
 * processor.
 */
public class BatchStreamingProcessor implements BatchProcessor<Map<String, Object>>, StreamingProcessor
{

	/**
	 * Collection of entities that are buffered in memory, before persisting them within the DB.
	 */
	private final List<ImportEntity<Map<String, Object>>> records = new LinkedList<>();
	/**
	 * The value of entities import batch size used as a value of memory buffer for keeping the values of entities.
	 */
	private long importBatchSize;
	/**
	 * Whether the current run ignores errors, in which case one record per batch is emitted.
	 */
	private boolean ignoreErrors;


	/**
	 * With ignore errors set, the batch size is overridden to 1, so every processed input is
	 * emitted as its own batch.
	 */
	@Override
	public void open(final ImportContext importContext)
	{
		//if ignore errors option is set, always use batch size 1 (one record per batch is persisted)
		ignoreErrors = null != importContext && importContext.isIgnoreErrors();
		// Clearing on open stops records left over from an earlier run from joining this run's
		// first batch.
		records.clear();
	}

	@Override
	public Collection<ImportEntity<Map<String, Object>>> flush()
	{
		// Returns null, not an empty collection, when nothing is buffered.
		List<ImportEntity<Map<String, Object>>> out = null;
		if (!records.isEmpty())
		{
			// The buffer is copied before clearing, so the returned batch is unaffected by later
			// buffering.
			out = ImmutableList.copyOf(records);
			records.clear();
		}
		return out;
	}

	@Override
	public void close(final Throwable error)
	{
		//Do Nothing
	}


	/**
	 * Buffers the given import entities (<code>ImportEntity</code>) and returns all buffered entities once their
	 * number reaches the max batch size.
	 *
	 * @param input an iterable collection of import entities
	 * @return all buffered import entities, when the accumulated size of buffered entities reached the max batch size,
	 * otherwise null is returned
	 */
	@Override
	public Iterable<ImportEntity<Map<String, Object>>> process(final Iterable<ImportEntity<Map<String, Object>>> input)
	{
		for (final ImportEntity<Map<String, Object>> impEntity : input)
		{
			records.add(impEntity);
		}
		// The whole input is added before the size check, so a batch can exceed the limit. With a
		// size of 3 and inputs of 2 records, the first call returns null and the second returns 4
		// records. An unset size of 0 emits on every call.
		if (records.size() >= (ignoreErrors ? 1L : importBatchSize))
		{
			final List<ImportEntity<Map<String, Object>>> toReturn = new LinkedList<>(records);
			records.clear();
			return toReturn;
		}
		return null;
	}

	/**
	 * Sets the new value of import batch size. This value is used as a max batch size. The number of buffered entities
	 * (in records collection), when it reaches new max batch size value flags the processor to flush its buffered entities
	 * into the persistence store.
	 */
	public void setImportBatchSize(final long importBatchSize)
	{
		this.importBatchSize = importBatchSize;
	}
}
