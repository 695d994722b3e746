/*
 * Compares two versions of one attribute and returns zero, one or two changes, each keyed by the
 * newer attribute's enclosing type code and its name.
 */
package com.calvitro.kernel.typesystem.comparator;

import com.google.common.base.Objects;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.ArrayList;
import java.util.Collection;

public class AttributeComparer
{

	public Collection<? extends TypeSystemChange> compare(final Attribute previous, final Attribute actual)
	{
		final boolean differentType = !actual.getFullClassName().equals(previous.getFullClassName());
		// Guava's Objects.equal treats two null persistence names as equal, so a null name on both
		// sides counts as no change.
		final boolean differentDeployment = !Objects.equal(actual.getPersistenceInfo().getName(),
				previous.getPersistenceInfo().getName());

		final Collection<TypeSystemChange> results = new ArrayList<>();
		// The deployment change is added before the type change, so when both differ the list
		// holds them in that order.
		if (differentDeployment)
		{
			results.add(new ModifyAttributeDeploymentChange(actual.getEnclosingType().getTypeCode(), actual.getName()));
		}
		if (differentType)
		{
			results.add(new ModifyAttributeTypeChange(actual.getEnclosingType().getTypeCode(), actual.getName()));
		}

		return results;
	}

}
