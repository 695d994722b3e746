package com.calvitro.kernel.api;

import java.util.Collections;

/**
 * Helper class to create collection restrictions
 */
public final class CollectionRestrictions
{
	private CollectionRestrictions()
	{
	}

	/**
	 * Creates restriction which checks whether given value is contained in collection represented by &lt;attribute&gt;
	 *
	 * @param attribute attribute - which represents the collection
	 * @param object    value to check if exists
	 * @param <MANAGED> type of managed object
	 * @param <ELEMENT> type of inner element of objects collection
	 * @return constructed restriction
	 */
	public static <MANAGED extends ManagedObject, ELEMENT> Restriction contains(
			final CollectionAttributeType<MANAGED, ELEMENT> attribute,
			final ELEMENT object)
	{
		// The element is wrapped in a one-element list, so equality is tested against a collection
		// holding just that value.
		return new TypedRestriction<>(RawRestrictions.eq(attribute.name(), Collections.singletonList(object)));
	}

	/**
	 * Creates compound restriction which checks whether all given values are contained
	 * in collection represented by &lt;attribute&gt;
	 *
	 * @param attribute attribute - which represents the collection
	 * @param values    values to check if exists
	 * @param <MANAGED> type of managed object
	 * @param <ELEMENT> type of inner element of objects collection
	 * @return constructed restriction
	 */
	@SafeVarargs
	public static <MANAGED extends ManagedObject, ELEMENT> CriteriaExpression<?, ?> containsAll(
			final CollectionAttributeType<MANAGED, ELEMENT> attribute,
			final ELEMENT... values)
	{
		// Builds one eq per value and joins them with AND. A single value yields a plain contains
		// restriction.
		return createCriteriaExpression(attribute, Operator.AND, values);
	}

	/**
	 * Creates restriction which checks whether any of the given values is contained
	 * in collection represented by &lt;attribute&gt;
	 *
	 * @param attribute attribute - which represents the collection
	 * @param values    values to check if exists
	 * @param <MANAGED> type of managed object
	 * @param <ELEMENT> type of inner element of objects collection
	 * @return constructed restriction
	 */
	@SafeVarargs
	public static <MANAGED extends ManagedObject, ELEMENT> CriteriaExpression<?, ?> containsAny(
			final CollectionAttributeType<MANAGED, ELEMENT> attribute,
			final ELEMENT... values)
	{
		// Passes all values to a single in restriction rather than building an OR chain of eq
		// terms.
		return new TypedRestriction<>(RawRestrictions.in(attribute.name(), values));
	}

	/**
	 * Creates restriction which checks whether collection represented by &lt;attribute&gt; is empty
	 *
	 * @param attribute attribute - which represents the collection
	 * @param <MANAGED> type of managed object
	 * @param <ELEMENT> type of inner element of objects collection
	 * @return constructed restriction
	 */
	public static <MANAGED extends ManagedObject, ELEMENT> Restriction isEmpty(final CollectionAttributeType<MANAGED, ELEMENT> attribute)
	{
		// Emptiness is expressed as IS_NULL on the attribute, with both remaining arguments null.
		return new TypedRestriction<>(new RawRestrictions.DefaultRestriction(attribute.name(), Operator.IS_NULL, null, null));
	}

	@SafeVarargs
	private static <MANAGED extends ManagedObject, ELEMENT> CriteriaExpression<?, ?> createCriteriaExpression(
			final CollectionAttributeType<MANAGED, ELEMENT> attribute, final Operator operator,
			final ELEMENT... values)
	{
		// Requires at least one value: values[0] is read without a length check, so an empty array
		// throws ArrayIndexOutOfBoundsException.
		CriteriaExpression<?, ?> result = null;
		if (values.length == 1)
		{
			result = contains(attribute, values[0]);
		}
		else
		{
			// Folds left. For values a, b, c the result is ((a op b) op c), where each leaf is an
			// eq on a one-element list.
			result = RawRestrictions.createCompoundExpression(RawRestrictions.eq(attribute.name(), Collections.singletonList(values[0])),
					RawRestrictions.eq(attribute.name(), Collections.singletonList(values[1])), operator);
			if (values.length > 2)
			{
				for (int i = 2; i < values.length; i++)
				{
					result = RawRestrictions.createCompoundExpression(result, RawRestrictions.eq(attribute.name(), Collections.singletonList(values[i])), operator);
				}
			}
		}

		return result;
	}

}
