/*
 * Query attribute that may carry an aggregate operator; its fingerprint extends the parent's, so
 * the same column with a different operator, or with none, yields a different key.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.AggregateOperator;

public class AggregateAttribute extends QueryAttribute
{
	private AggregateOperator operator;

	public AggregateAttribute(String parentCode, String attribute)
	{
		super(parentCode, attribute);
	}

	public AggregateAttribute(String parentCode, String attribute, AggregateOperator operator)
	{
		super(parentCode, attribute);
		this.operator = operator;
	}

	public AggregateAttribute(String parentCode, String attribute, String alias, AggregateOperator operator)
	{
		super(parentCode, attribute, alias);
		this.operator = operator;
	}

	public AggregateAttribute(String parentCode, String attribute, String alias)
	{
		super(parentCode, attribute, alias);
	}

	public AggregateOperator getOperator()
	{
		return operator;
	}

	@Override
	public CharSequence fingerPrint()
	{
		// A missing operator is appended as the text null, so the result is the base print, which
		// already ends in }, followed by null}.
		return new StringBuilder(123).append(super.fingerPrint()).append(operator).append('}');
	}

}
