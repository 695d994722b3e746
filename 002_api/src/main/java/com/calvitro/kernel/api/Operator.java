package com.calvitro.kernel.api;

/**
 * Operators of restrictions and conjunctions of criteria. An operator is also an element of a criteria array, where
 * it joins the expressions around it.
 */
public enum Operator implements CriteriaArrayElement
{
	EQ, NEQ, GT, GE, LT, LE, LIKE, CONTAINS, STARTS_WITH, ENDS_WITH, IN, NOT_IN, IS_NULL, IS_NOT_NULL, ALL, NEAR, WITHIN,

	AND, OR, NOT, NONE
}
