/*
 * Diffs the value codes of two versions of one enumeration. Codes found only in the older version
 * become removal changes, and codes found only in the newer one become addition changes, both
 * keyed by the newer type's code.
 */
package com.calvitro.kernel.typesystem.comparator;

import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.EnumerationValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class EnumerationTypeComparer
{

	public Collection<TypeSystemChange> compare(final EnumerationType previousType, final EnumerationType actualType)
	{
		final List<TypeSystemChange> results = new ArrayList<>();

		final Set<String> previousValues = this.getValuesCodes(previousType);
		final Set<String> actualValues = this.getValuesCodes(actualType);

		// Both inputs are sets, so each removed code appears once, in the set's iteration order,
		// which is not fixed.
		final Collection<String> removedValues = CollectionUtils.subtract(previousValues, actualValues);
		for (final String removed : removedValues)
		{
			results.add(new RemoveEnumerationValueChange(actualType.getTypeCode(), removed));
		}

		final Collection<String> addedValues = CollectionUtils.subtract(actualValues, previousValues);
		for (final String added : addedValues)
		{
			results.add(new AddEnumerationValueChange(actualType.getTypeCode(), added));
		}

		// Removals come before additions, and an unchanged set of codes yields an empty list.
		return results;
	}

	/**
	 * Only value codes are gathered, so other properties of a value are never compared, and
	 * duplicate codes collapse into one entry.
	 */
	private Set<String> getValuesCodes(final EnumerationType type)
	{
		final Set<String> codes = new HashSet<>();
		for (final EnumerationValue value : type.getValues())
		{
			codes.add(value.getCode());
		}
		return codes;
	}

}
