package com.calvitro.kernel.persistence.importing.streaming;

/**
 * An interface for streaming processor which receives an {@link ImportEntity} value and
 * is able to return many of them. Example - executors which works in batches and
 * store/update/delete entities in batches.
 * Note: it handles only records with same operation code).
 *
 * @param <T> An entity type to be processed (e.g.: a map etc)
 */
public interface BatchProcessor<T> extends Processor
{
	/**
	 * Invoke executor process logic over an iterable collection of records.
	 *
	 * @param entities an iterable collection of {@link  ImportEntity}s to be processed
	 * @return the same collection of elements which might be modified/added/removed during the executor logic
	 */
	Iterable<ImportEntity<T>> process(Iterable<ImportEntity<T>> entities);

	/**
	 * An entity processing might collect entities to be processed in a batch.The batch might not be full when
	 * the import process is finished, so this method has to return any entities left for further execution in the chain.
	 * @return collection of processed entities left in the accumulator of the processor.
	 */
	Iterable<ImportEntity<T>> flush();
}
