package com.calvitro.kernel.api;

/**
 * Operators available for aggregations.
 */
public enum AggregateOperator
{
	/**
	 * Declaration order sets ordinal(), so append new operators to keep existing ordinals.
	 */
	SUM, COUNT, AVG, MAX, MIN, DISTINCT
}
