package com.calvitro.kernel.api;

/**
 * Criteria expression specification.
 *
 * @param <LVAL> Type of the expression left value.
 * @param <RVAL> Type of the expression right value.
 */
public interface CriteriaExpression<LVAL, RVAL> extends CriteriaArrayElement
{
	LVAL getLeftValue();

	Operator getOperator();

	RVAL getRightValue();

	/**
	 * True for CompoundRestriction, whose left and right values are themselves expressions.
	 */
	boolean isCompound();
}
