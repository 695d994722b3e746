/*
 * Comparison operators a Grouped attribute can use; Grouped defaults to EQ.
 */
package com.calvitro.kernel.api.enums;

/**
 * Group operations.
 *
 */
public enum GroupOperation
{
	EQ, GT, GE, LT, LE
}
