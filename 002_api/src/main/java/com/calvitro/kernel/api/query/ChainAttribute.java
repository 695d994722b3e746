/*
 * A ChainExpressionImpl whose left side is an AttributeType, so attribute conditions can be built
 * without writing type arguments.
 */
package com.calvitro.kernel.api.query;

import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.Operator;

public class ChainAttribute extends ChainExpressionImpl<AttributeType> {

  /**
   * @param leftValue 
   * @param operator 
   * @param rightValue 
   */
  public ChainAttribute(final AttributeType leftValue,
      final Operator operator, final Object rightValue) {
    super(leftValue, operator, rightValue);
  }

}
