/*
 * Contract for a condition that links further conditions by AND or OR and iterates as a flat
 * sequence.
 */
package com.calvitro.kernel.api.query;

import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.Operator;

public interface ChainExpression<T> extends CriteriaExpression<T, Object>, Iterable<ChainExpression<T>>, FingerPrint
{

	ChainExpression<T> and(ChainExpression restriction);

	ChainExpression<T> or(ChainExpression restriction);

	Operator getPreviousConjuction();

	Iterable<ChainExpression<T>> getSiblings();

	/**
	 * Set on a condition when it is attached, recording the conjunction that links it to the one
	 * before.
	 */
	void setPreviousConjunction(Operator opt);
}
