/*
 * Supplies EntityRecordCreator with an explicit map of values, passed in at construction, in place
 * of the values the base class would otherwise take from the model. This is presumably used to
 * build a record for a partial update.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.Map;

public class PatchEntityRecordCreator extends EntityRecordCreator
{
	private final Map<String, Object> values;

	PatchEntityRecordCreator(final GenericManagedObject model, final Map<String, Object> values, final String tenant,
			final TypeSystem typeSystem)
	{
		super(model, tenant, typeSystem);
		this.values = values;
	}

	@Override
	protected Map<String, Object> getValues()
	{
		return values;
	}
}
