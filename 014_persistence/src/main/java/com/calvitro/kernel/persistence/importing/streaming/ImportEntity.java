package com.calvitro.kernel.persistence.importing.streaming;

import com.calvitro.kernel.persistence.CrudEnum;

/**
 * Entity representation.
 *
 * @param <T> an entity type.
 */
public interface ImportEntity<T>
{
	/**
	 * Entity data.
	 *
	 * @return Jsonb/Map data.
	 */
	T getPayload();

	/**
	 * Entity type code.
	 *
	 * @return type code
	 */
	String getTypeCode();

	/**
	 * streaming operation for entity.
	 *
	 * @return operation type (CREATE/UPDATE/DELETE)
	 */
	CrudEnum getOperation();
}
