package com.calvitro.kernel.engine.jdbc.impl;

import com.calvitro.kernel.engine.jdbc.util.AttributeValueColumnHolder;

import java.util.Comparator;

/**
 * Orders attribute-value-column-holders by attribute-name in natural ascending alphabetical order.
 */
class AttributeValueColumnHolderComparator implements Comparator<AttributeValueColumnHolder>
{
	/**
	 * Compares AttributeValueColumnHolders by their attribute-names in natural ascending alphabetical
	 * order ("a" before "aa" before "ab"; "b" before "bc").
	 * 
	 * @param o1
	 *           The first AttributeValueColumnHolder to be compared.
	 * @param o2
	 *           The second AttributeValueColumnHolder to be compared.
	 * @return A negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
	 *         than the second.
	 * @throws NullPointerException
	 *            if either argument is {@code null} or if either argument has: {@code getAttributeName() == null}.
	 */
	@Override
	public int compare(final AttributeValueColumnHolder o1, final AttributeValueColumnHolder o2)
	{
		// String.compareTo orders by UTF-16 code unit, so the order is case-sensitive ("Z" before
		// "a") and a "." in a name sorts before any letter or digit.
		return o1.getAttributeName().compareTo(o2.getAttributeName());
	}
}
