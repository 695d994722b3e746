/*
 * Diffs two whole type systems into one flat list of changes. Managed object types are handled
 * first, then enumerations. For each kind, codes present only in the older system become removal
 * changes, codes present only in the newer system become addition changes, and codes present in
 * both go to ManagedObjectTypeComparer or EnumerationTypeComparer for a finer diff. Added or
 * removed types are reported by code alone, without looking at their contents.
 */
package com.calvitro.kernel.typesystem.comparator;

import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.EnumerationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class TypeSystemComparer
{

	/**
	 * Neither sub-comparer keeps per-call state, so these instances serve every call.
	 */
	private final ManagedObjectTypeComparer managedObjectTypeComparator = new ManagedObjectTypeComparer();
	private final EnumerationTypeComparer enumerationTypeComparator = new EnumerationTypeComparer();

	/**
	 * The second parameter is the newer side. Passing the systems in reverse order turns every
	 * addition into a removal and the other way round.
	 */
	public List<TypeSystemChange> compareTypeSystems(final TypeSystem previous, final TypeSystem second)
	{
		final List<TypeSystemChange> results = new ArrayList<>();
		results.addAll(this.compareManagedObjectTypes(previous, second));
		// All enumeration changes follow all managed object type changes in the returned list.
		results.addAll(this.compareEnumerationsTypes(previous, second));
		return results;
	}

	private List<TypeSystemChange> compareManagedObjectTypes(final TypeSystem previous, final TypeSystem actual)
	{
		final List<TypeSystemChange> results = new ArrayList<>();

		final Set<String> previousCodes = previous.getManagedObjectTypeCodes();
		final Set<String> actualCodes = actual.getManagedObjectTypeCodes();

		// Example: older {A, B} and newer {B, C} give RemoveTypeChange A, then AddTypeChange C,
		// then the detailed changes for B. Within each group the order follows set iteration and
		// is not fixed.
		final Collection<String> removedCodes = CollectionUtils.subtract(previousCodes, actualCodes);
		for (final String typeCodeRemoved : removedCodes)
		{
			results.add(new RemoveTypeChange(typeCodeRemoved));
		}

		final Collection<String> addedCodes = CollectionUtils.subtract(actualCodes, previousCodes);
		for (final String typeCodeAdded : addedCodes)
		{
			results.add(new AddTypeChange(typeCodeAdded));
		}

		// Only codes in both systems reach the detailed comparison, which keys its changes by the
		// newer type's code.
		final Collection<String> commonCodes = CollectionUtils.intersection(previousCodes, actualCodes);
		for (final String code : commonCodes)
		{
			results.addAll(this.managedObjectTypeComparator.compare(//
					previous.getManagedObjectType(code), //
					actual.getManagedObjectType(code)//
			));
		}

		return results;
	}

	private List<TypeSystemChange> compareEnumerationsTypes(final TypeSystem previous, final TypeSystem actual)
	{
		final List<TypeSystemChange> results = new ArrayList<>();

		// Enumeration codes are gathered from the enumeration types themselves rather than asked
		// for as a set, unlike managed object types.
		final Set<String> previousCodes = this.getEnumerationTypeCodes(previous);
		final Set<String> actualCodes = this.getEnumerationTypeCodes(actual);

		final Collection<String> removedCodes = CollectionUtils.subtract(previousCodes, actualCodes);
		for (final String codeRemoved : removedCodes)
		{
			results.add(new RemoveEnumerationChange(codeRemoved));
		}

		final Collection<String> addedCodes = CollectionUtils.subtract(actualCodes, previousCodes);
		for (final String codeAdded : addedCodes)
		{
			results.add(new AddEnumerationChange(codeAdded));
		}

		// Codes in both systems go to EnumerationTypeComparer, which compares only their value
		// codes.
		final Collection<String> commonCodes = CollectionUtils.intersection(previousCodes, actualCodes);
		for (final String commonCode : commonCodes)
		{
			results.addAll(this.enumerationTypeComparator.compare(//
					previous.getEnumerationType(commonCode), //
					actual.getEnumerationType(commonCode)));
		}

		return results;
	}

	/**
	 * Placing the codes in a set drops duplicates, so each enumeration code is diffed at most
	 * once.
	 */
	private Set<String> getEnumerationTypeCodes(final TypeSystem typeSystem)
	{
		final Set<String> codes = new HashSet<>();
		for (final EnumerationType enumearation : typeSystem.getEnumerationTypes())
		{
			codes.add(enumearation.getTypeCode());
		}
		return codes;
	}

}
