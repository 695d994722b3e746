package com.calvitro.kernel.api.query;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.calvitro.kernel.api.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Chain expressions
 * 
 * 
 */
public class ChainExpressionImpl<T> implements ChainExpression<T> {

  /**
   * Final, so a node's own condition never changes after construction.
   */
  private final T leftValue;
  private final Operator operator;
  /**
   * An Object[] for IN and NOT_IN, and null for IS_NULL and IS_NOT_NULL.
   */
  private final Object rightValue;

  /**
   * Siblings in the order and/or added them; iteration and fingerprints follow this order. 10 is
   * only the starting capacity.
   */
  private final List<ChainExpression<T>> nexts = new ArrayList<ChainExpression<T>>(
		  10);

	  private static final Transformer chain2string = new FingerPrint.Transformer();
  /**
   * The conjunction joining this node to the one before it. It stays null on the head of a chain,
   * because only next sets it.
   */
  private Operator previousConjunction;
  /**
   * @param leftValue The left side of the expression
   * @param operator The operation. Operands on the right hand must fit operation
   * @param rightValue Operand to right side of the operation
   */
  public ChainExpressionImpl(final T leftValue, final Operator operator,
      final Object rightValue) {
    this.leftValue = leftValue;
    this.operator = operator;
    this.rightValue = rightValue;
  }

	@Override
	public ChainExpression<T> and(final ChainExpression restriction)
  {
    return next(restriction, Operator.AND);
  }

	@Override
	public ChainExpression<T> or(final ChainExpression restriction)
  {
    return next(restriction, Operator.OR);
  }

	/**
	 * Returns this rather than restriction, so a.and(b).or(c) makes b and c both siblings of a.
	 * Adding the same node twice leaves it with the last conjunction. A null restriction throws
	 * before the add, so nexts never holds null.
	 */
	public ChainExpression<T> next(final ChainExpression<T> restriction, final Operator operator)
  {
    restriction.setPreviousConjunction(operator);
    nexts.add(restriction);
    return this;
  }

  @Override
  public T getLeftValue()
  {
    return leftValue;
  }

  @Override
  public Operator getOperator()
  {
    return operator;
  }

  @Override
  public Object getRightValue()
  {
    return rightValue;
  }

  @Override
  public boolean isCompound()
  {
    // Always false; grouping is expressed through siblings instead.
    return false;
  }

	@Override
	public void setPreviousConjunction(final Operator prevRelation)
  {
    this.previousConjunction = prevRelation;
  }

	@Override
	public Operator getPreviousConjuction()
  {
    return previousConjunction;
  }

	@Override
	public Iterable<ChainExpression<T>> getSiblings() {
    // The internal list itself, so changes made through it alter this chain.
    return nexts;
  }

	@Override
	public Iterator<ChainExpression<T>> iterator()
  {
    // Flattens depth-first: a sibling-free copy of this node, then each sibling's own iteration.
    // For a.and(b.or(c)).or(d) this yields a(null), b(AND), c(OR), d(OR), so the b-or-c grouping
    // cannot be recovered from the order alone.
    return Iterators

    .concat(//
        Arrays.asList(new ChainExpressionImpl<T>(leftValue, operator, rightValue)
        {

          // Yielded copies iterate to nothing, so walking a result does not yield further copies.
          @Override
          public Iterator<ChainExpression<T>> iterator()
          {
            return Iterators.emptyIterator();
          }

          @Override
          public Operator getPreviousConjuction()
          {
            // Read live from the original, so later setPreviousConjunction calls on it show
            // through the copy.
            return ChainExpressionImpl.this.previousConjunction;
          }
        }).iterator(),

          Iterators.concat(Iterators.transform(nexts.iterator(), new Function<ChainExpression<T>, Iterator<ChainExpression<T>>>()
        {

          @Override
          @Nullable
          public Iterator<ChainExpression<T>> apply(@Nullable final ChainExpression<T> condition) {
            return condition.iterator();
          }
        })));
  }

  @Override
  public String toString()
  {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
// static factories..

  /**
   * Creates an <code>eq</code> expression
   * 
   * @param leftValue the left side of the expression
   * @param rightValue the left side of the expression must be the same as the right side of the expression
   * @return chain expression
   */
  public static <T> ChainExpression<T> eq(@NotNull final T leftValue, @NotNull final Object rightValue) {
    // Factories reject null operands with NullPointerException; use isNull or eqOrNull to compare
    // against null.
    Preconditions.checkNotNull(leftValue, "left value must not be null");
    Preconditions.checkNotNull(rightValue, "right value must not be null");
    return new ChainExpressionImpl<T>(leftValue, Operator.EQ, rightValue);
  }

	/** Creates an <code>eq</code> expression if the operand is defined, else {@link #isNull(Object)}. */
	public static <T> ChainExpression<T> eqOrNull(@NotNull final T leftValue, final Object rightValue)
  {
    // Null becomes an IS_NULL test instead of failing the checks in eq.
    if (rightValue == null) {
      return isNull(leftValue);
    }
    return eq(leftValue, rightValue);
  }

	/**
	 * Creates an <code>is_null</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expression.
	 * @return chain expression.
	 */
	@SuppressWarnings("boxing")
	public static <T> ChainExpression<T> isNull(@NotNull final T leftValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.IS_NULL, null);
	}

	/**
	 * Creates an <code>is_not_null</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expression.
	 * @return chain expression.
	 */
	@SuppressWarnings("boxing")
	public static <T> ChainExpression<T> isNotNull(@NotNull final T leftValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.IS_NOT_NULL, null);
	}

	/**
	 * Creates a <code>like</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expression.
	 * @param rightValue
	 *            The right side of the like operation.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> like(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "right value must not be null");
    return new ChainExpressionImpl<T>(leftValue, Operator.LIKE, rightValue);
  }

	/**
	 * Create a <code>contains</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of hte expession.
	 * @param rightValue
	 *            The right side of the expession. Left is expected to contain Right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> contains(@NotNull final T leftValue, @NotNull final Object rightValue)
  {
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "right value must not be null");
    return new ChainExpressionImpl<T>(leftValue, Operator.CONTAINS, rightValue);
  }

	/**
	 * Create a <code>starts_with</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left starts with right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> startsWith(@NotNull final T leftValue, @NotNull final Object rightValue)
  {
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.STARTS_WITH, rightValue);
	}

	/**
	 * Create a <code>ends_with</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left ends with right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> endsWith(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
    return new ChainExpressionImpl<T>(leftValue, Operator.ENDS_WITH, rightValue);
  }

	/** Multi-value operations. */
	public static <T> ChainExpression<T> in(@NotNull final T leftValue, @NotNull final Object... rightValues)
  {
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValues, "values must not be null");
    // Varargs: in(x) with no values passes as an empty array. A collection given as one argument
    // becomes a one-element array.
    return new ChainExpressionImpl<T>(leftValue, Operator.IN, rightValues);
  }

	/**
	 * Creates a <code>not in</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValues
	 *            The right side of the expession. Left not in a list of values.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> notIn(@NotNull final T leftValue, @NotNull final Object... rightValues)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValues, "values must not be null");
    return new ChainExpressionImpl<T>(leftValue, Operator.NOT_IN, rightValues);
  }

	/**
	 * Creates an <code>le</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left is less than or equal to the right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> le(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.LE, rightValue);
	}

	/**
	 * Creates an <code>ge</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left is greater than or equal to the right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> ge(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.GE, rightValue);
	}

	/**
	 * Creates an <code>gt</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left must be grater than the right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> gt(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.GT, rightValue);
	}

	/**
	 * Creates an <code>neq</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left does not equal the right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> neq(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.NEQ, rightValue);
	}

	/**
	 * Creates an <code>lt</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left must be less than the right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> lt(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.LT, rightValue);
	}

	/**
	 * Creates an <code>not</code> expression.
	 * 
	 * @param leftValue
	 *            The left side of the expession.
	 * @param rightValue
	 *            The right side of the expession. Left is not equal to the right.
	 * @return chain expression.
	 */
	public static <T> ChainExpression<T> not(@NotNull final T leftValue, @NotNull final Object rightValue)
	{
		Preconditions.checkNotNull(leftValue, "left value must not be null");
		Preconditions.checkNotNull(rightValue, "value must not be null");
		return new ChainExpressionImpl<T>(leftValue, Operator.NOT, rightValue);
	}

	@Override
	public CharSequence fingerPrint()
	{
		// Built from the left value, operator text, previous conjunction (the text "null" on a
		// chain head) and the siblings' fingerprints in bracketed list form. Right values are left
		// out, so eq("name","x") and eq("name","y") share a fingerprint. The sibling conjunction
		// is included, so a.and(b) and a.or(b) differ. 123 is only the starting capacity.
		return new StringBuilder(123).append(getLeftValue().toString()).append(fingerPrintOperator()).append(getPreviousConjuction())
				.append(Iterables.transform(nexts, chain2string)).append('}');

  }

	private CharSequence fingerPrintOperator()
	{
		final StringBuilder ret = new StringBuilder();
		switch (getOperator())
		{
			case IN:
			case NOT_IN:
				// Assumes IN and NOT_IN carry an Object[], as in and notIn always do. A non-array
				// passed through the constructor throws ClassCastException here.
				ret.append(((Object[]) getRightValue()).length);
				break;
			default:
				// not handling
				break;
		}
		// Count comes first, so in("code","a","b") contributes 2 followed by the IN operator text.
		ret.append(getOperator());
		return ret;
	}
}
