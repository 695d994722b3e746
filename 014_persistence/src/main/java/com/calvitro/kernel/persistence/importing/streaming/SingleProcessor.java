package com.calvitro.kernel.persistence.importing.streaming;

/**
 * An interface for streaming record processor which receives an {@link ImportEntity} value and
 * is able to return a new and/or modified this entity value for further record processing.
 *
 * @param <T> An entity type to be processed (e.g.: a map etc)
 */
public interface SingleProcessor<T> extends Processor
{
	/**
	 * Invoke executor process logic with actual element.
	 *
	 * @param entityToProcess an actual Jsonb payload to be processed
	 * @return the payload itself which might be modified during the executor process call
	 */
	ImportEntity<T> process(ImportEntity<T> entityToProcess);
}
