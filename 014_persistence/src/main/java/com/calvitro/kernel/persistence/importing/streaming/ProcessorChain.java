package com.calvitro.kernel.persistence.importing.streaming;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.CrudEnum;

import java.util.Map;

/**
 * The ProcessorChain interface represent abstraction around a chain of {@link Processor}s.
 * It implements basic processing of records where the final step should define relationship between callback payload
 * to actual {@link ImportEntity} record to be processed further
 */
public interface ProcessorChain extends Processor, AutoCloseable
{
	/**
	 * Process a record given with positional element Id and actual payload (entity record or collection of relation
	 * ids, etc.)
	 *
	 * @param ownerId
	 * @param typeCode
	 * @param values
	 * @param operation
	 */
	void process(HybrisId ownerId, String typeCode, Map<String, Object> values, CrudEnum operation);

	/**
	 * Process a record. Identifier of the element is retrieved from the payload.
	 *
	 * @param values
	 * @param typeCode
	 * @param operation
	 */
	void process(Map<String, Object> values, String typeCode, CrudEnum operation);

	/**
	 * Get the number of elements processed trough the chain.
	 *
	 * @return total count.
	 */
	long getCount();

	/**
	 * Close the import chain.
	 *
	 * @throws RuntimeException when closing chain is failed.
	 */
	@Override
	void close();
}
