/*
 * Diffs two versions of one managed object type into a list of changes, each keyed by the newer
 * type's code. The steps run in a fixed order: persistence name first, then removed and added
 * traits, then declared attribute names. Each attribute declared in both versions is then handed
 * to a shared AttributeComparer for a finer diff. Removed or added attributes are not examined any
 * further.
 */
package com.calvitro.kernel.typesystem.comparator;

import com.google.common.base.Objects;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class ManagedObjectTypeComparer
{

	/**
	 * AttributeComparer holds no fields, so this one instance is reused for every attribute pair.
	 */
	private final AttributeComparer attributeComparator = new AttributeComparer();

	public Collection<TypeSystemChange> compare(final ManagedObjectType previousType, final ManagedObjectType actualType)
	{
		// Guava's Objects.equal makes this null-safe: two null persistence names count as equal.
		final boolean differentDeployment = !Objects.equal(actualType.getPersistenceInfo().getName(),
				previousType.getPersistenceInfo().getName());

		final List<TypeSystemChange> results = new ArrayList<>();
		if (differentDeployment)
		{
			results.add(new ModifyTypeDeploymentChange(actualType.getTypeCode()));
		}

		// subtract counts occurrences, so if getTraits repeats a trait, dropping from two copies
		// to one still reports it as removed. All removed traits go into a single change rather
		// than one change per trait.
		final Collection<String> removedTraits = CollectionUtils.subtract(previousType.getTraits(), actualType.getTraits());
		if (!removedTraits.isEmpty())
		{
			results.add(new RemoveTraitsChange(actualType.getTypeCode(), removedTraits));
		}

		final Collection<String> addedTraits = CollectionUtils.subtract(actualType.getTraits(), previousType.getTraits());
		if (!addedTraits.isEmpty())
		{
			results.add(new AddTraitsChange(actualType.getTypeCode(), addedTraits));
		}

		// Names are placed in sets, so the subtract and intersection calls below yield each name
		// at most once.
		final Set<String> previousAttributes = this.getDeclaredAttributesAttributeNames(previousType);
		final Set<String> actualAttributes = this.getDeclaredAttributesAttributeNames(actualType);

		final Collection<String> removedAttributes = CollectionUtils.subtract(previousAttributes, actualAttributes);
		for (final String attributeRemoved : removedAttributes)
		{
			results.add(new RemoveAttributeChange(actualType.getTypeCode(), attributeRemoved));
		}

		final Collection<String> addedAttributes = CollectionUtils.subtract(actualAttributes, previousAttributes);
		for (final String attributeAdded : addedAttributes)
		{
			results.add(new AddAttributeChange(actualType.getTypeCode(), attributeAdded));
		}

		// Example: previous {a, b} and actual {b, c} give RemoveAttributeChange a, then
		// AddAttributeChange c, then an AttributeComparer call on b.
		final Collection<String> commonAttributes = CollectionUtils.intersection(previousAttributes, actualAttributes);
		for (final String attributeName : commonAttributes)
		{
			// Each common name is looked up again with getAttribute on both types to get the
			// Attribute objects to compare.
			results.addAll(this.attributeComparator.compare(//
					previousType.getAttribute(attributeName), //
					actualType.getAttribute(attributeName)//
			));
		}

		return results;
	}

	private Set<String> getDeclaredAttributesAttributeNames(final ManagedObjectType type)
	{
		final Set<String> attributeNames = new HashSet<>();
		for (final Attribute attribute : type.getDeclaredAttributes())
		{
			attributeNames.add(attribute.getName());
		}
		return attributeNames;
	}

}
