/*
 * Fills in the type's default values for attributes that an import record leaves out. It returns
 * either the same record or a new record that keeps the tenant, type code and id and merges the
 * defaults with the record's own values.
 */
package com.calvitro.kernel.persistence.importing;

import com.calvitro.kernel.persistence.DefaultValuesService;
import com.calvitro.kernel.persistence.EntityRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which should add default values for all not specified attributes.
 */
public class ImportEntityDecorator
{
	private final DefaultValuesService defaultValuesService;

	public ImportEntityDecorator(final DefaultValuesService defaultValuesService)
	{
		this.defaultValuesService = defaultValuesService;
	}

	public EntityRecord decorate(final EntityRecord record)
	{
		EntityRecord ret = record;
		ret = addDefaultValues(ret);
		return ret;
	}

	/**
	 * A default is copied only when its key is absent from the record. A key that is present with
	 * a null value counts as present. For example, defaults {a:1, b:2} and record values {b:5}
	 * give {a:1, b:5}.
	 */
	private EntityRecord addDefaultValues(final EntityRecord record)
	{
		final Map<String, Object> defaultValues = defaultValuesService.getDefaultValues(record.getTypeCode());

		if (defaultValues.isEmpty())
		{
			return record;
		}
		final Map<String, Object> values = new HashMap<>();
		for (final Map.Entry<String, Object> stringObjectEntry : defaultValues.entrySet())
		{
			if (!record.getValuesMap().containsKey(stringObjectEntry.getKey()))
			{
				values.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
			}
		}

		if (values.isEmpty())
		{
			return record;
		}

		values.putAll(record.getValuesMap());
		return new EntityRecord(record.getTenant(), record.getTypeCode(), record.getHybrisId(), values);
	}

}
