/*
 * Creates the nested record for a value embedded in its owner's record. It keeps the base
 * conversion and adds one check: every mandatory attribute of the type must have a non-null value
 * in the change map.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.exceptions.ValidationException;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Map;

public class EmbeddedEntityRecordCreator extends EntityRecordCreator
{

	EmbeddedEntityRecordCreator(final GenericManagedObject model, final String tenant, final TypeSystem typeSystem)
	{
		super(model, tenant, typeSystem);
	}

	@Override
	protected void validateValues(final Map<String, Object> values)
	{
		for (final Attribute attribute : getType().getAttributes())
		{
			if (attribute.getModifierInfo().isMandatory())
			{
				// Map.get returns null for a missing key as well as for an explicit null, so both
				// fail. For example, a mandatory "code" absent from the changes raises "Mandatory
				// attribute <type>.code has NULL value".
				if (values.get(attribute.getName()) == null)
				{
					throw new ValidationException("Mandatory attribute " + this.getTypeCode() + "." + attribute.getName()
							+ " has NULL value");
				}
			}
		}
	}
}
