/*
 * Maps a criteria operator onto the SqlCondition type of the same name; only nine operators are
 * mapped.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.Operator;

public class RestrictionToConditionTypeConverter {
	/**
	 * The restriction must not be null; only its operator is read.
	 */
	public static SqlCondition.ConditionType convert(final CriteriaExpression<String, Object> restriction) {
		final Operator operator = restriction.getOperator();
		switch(operator) {
			case IN:
				return SqlCondition.ConditionType.IN;
			case EQ:
				return SqlCondition.ConditionType.EQ;
			case GE:
				return SqlCondition.ConditionType.GE;
			case GT:
				return SqlCondition.ConditionType.GT;
			case LT:
				return SqlCondition.ConditionType.LT;
			case LE:
				return SqlCondition.ConditionType.LE;
			case IS_NULL:
				return SqlCondition.ConditionType.IS_NULL;
			case IS_NOT_NULL:
				return SqlCondition.ConditionType.IS_NOT_NULL;
			case LIKE:
				return SqlCondition.ConditionType.LIKE;
			default:
				// Any other operator ends here; a null operator fails earlier, since switching on
				// a null enum throws NullPointerException.
				throw new IllegalArgumentException("The operator " + operator + " is not eligible for conversion");
		}
	}
}
