/*
 * Hands out HybrisIds for records. A record that already carries an id gets it back unchanged.
 * Otherwise a new id is built from the record's tenant, its type code and a random UUID string as
 * key.
 */
package com.calvitro.kernel.persistence.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.HybrisIdFactory;

import java.util.UUID;

public class UuidtHybrisIdFactory implements HybrisIdFactory
{
	public static final String SEPARATOR = "--";

	@Override
	public HybrisId create(final EntityRecord record)
	{
		if (record.getHybrisId() == null)
		{
			final String key = UUID.randomUUID().toString();
			return new HybrisId(record.getTenant(), record.getTypeCode(), key);
		}
		else
		{
			return record.getHybrisId();
		}
	}
}
