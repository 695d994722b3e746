/*
 * Node of a restriction tree that joins two criteria expressions with a logical operator, or wraps
 * a single expression for a unary operator such as NOT. isCompound always returns true, so code
 * walking a criteria tree can recurse into its operands.
 */
package com.calvitro.kernel.api;

class CompoundRestriction implements CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>>
{
	private static final long serialVersionUID = -3219298804960805741L;
	final private CriteriaExpression<?, ?> leftValue;
	final private CriteriaExpression<?, ?> rightValue;
	final private Operator operator;

	public CompoundRestriction(final CriteriaExpression<?, ?> leftExpression, final CriteriaExpression<?, ?> rightExpression, final Operator operator)
	{
		this.leftValue = leftExpression;
		this.rightValue = rightExpression;
		this.operator = operator;
	}

	/**
	 * Used for unary logical operations like NOT (only right value left)
	 */
	public CompoundRestriction(final CriteriaExpression<?, ?> expression, final Operator operator)
	{
		// The single operand goes on the right and the left stays null, which is exactly what
		// isUnary tests.
		this.leftValue = null;
		this.rightValue = expression;
		this.operator = operator;
	}

	@Override
	public CriteriaExpression<?, ?> getLeftValue()
	{
		return leftValue;
	}

	@Override
	public CriteriaExpression<?, ?> getRightValue()
	{
		return rightValue;
	}

	@Override
	public Operator getOperator()
	{
		return operator;
	}

	@Override
	public boolean isCompound()
	{
		return true;
	}

	public boolean isUnary()
	{
		// Relies on the left value being null only for unary nodes; a binary node built with a
		// null left expression would also read as unary.
		return leftValue == null;
	}

	public CriteriaExpression<?, ?> getUnaryOperand()
	{
		return getRightValue();
	}

	@Override
	public String toString()
	{
		return "CompoundRestriction{" +
				"leftValue=" + leftValue +
				", rightValue=" + rightValue +
				", operator=" + operator +
				'}';
	}
}
