package com.calvitro.kernel.api;

import java.util.Locale;

/**
 * Represents an immutable restriction that consists of three parts. {@link #getAttribute()},
 * the {@link #getOperator()} and to be compared to {@link #getRightValue()}. There is special handling for
 * the situation where a Restriciton with a {@link Locale} is given where {@link #isValueAnAttribute()}
 * equals to <code>true</code>
 * 
 * 
 */
public interface Restriction extends CriteriaExpression<String, Object>
{


	/**
	 * The locale to be considered for this expression to be used when the left hand side of
	 * this expression points to a {@link LocalizedAttributeType}.
	 * 
	 * @return a Locale if the left hand side points to an attribute of a {@link LocalizedAttributeType} or
	 *         <code>null</code>
	 */
	Locale getLocale();

	/**
	 * Determines if the right value of this expression (obtained from caling {@link #getRightValue()} is to be
	 * handled as an attribute and not as a value of this predicate.
	 * 
	 * @return <code>true</code> if the the {@link #getRightValue()} should not be taken as the literal
	 *               value of the predicate but rather as an attribute
	 */
	boolean isValueAnAttribute();


	/**
	 * Returns the attribute this restriction applies to.
	 */
	String getAttribute();

	/**
	 * Returns the value this restriction compares against.
	 */
	Object getValue();



}
