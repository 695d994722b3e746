/*
 * ChainExpressionImpl with a String left side, for conditions that name their attribute as text.
 */
package com.calvitro.kernel.api.query;

import com.calvitro.kernel.api.Operator;

public class ChainString extends ChainExpressionImpl<String>
{

	/**
	 * @param leftValue
	 * @param operator
	 * @param rightValue
	 */
	public ChainString(final String leftValue, final Operator operator, final Object rightValue)
	{
		super(leftValue, operator, rightValue);
	}

}
