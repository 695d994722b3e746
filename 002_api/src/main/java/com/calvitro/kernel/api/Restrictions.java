package com.calvitro.kernel.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static factory class providing methods for creating typed restrictions using
 * {@link ManagedObjectQuery}. It also provides operations for connecting two {@link TypedRestriction}s using
 * logical operators (AND, OR, NOT).
 */
public final class Restrictions {

	/**
	 * Static factory only; no instances are meant to exist.
	 */
	private Restrictions() {
		// This only trips when assertions are enabled, for example if the constructor is invoked
		// reflectively.
		assert false;
	}

	/**
	 * Creates an {@link TypedRestriction restriction} with equals operator.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         value for the right side of the equality expression
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> eq(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                     final ATTRIBUTE value) {
		// The attribute contributes only its name as the left value. A null attribute fails here
		// with a NullPointerException.
		return new TypedRestriction<MANAGED>(RawRestrictions.eq(attribute.name(), value));
	}

	/**
	 * Creates an {@link TypedRestriction restriction} with equals operator.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         value for the right side of the equality expression
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> eq(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value, final Locale locale) {
		// Localized attributes pass their underlying attribute together with the locale, so one
		// attribute can be restricted per language.
		return new TypedRestriction<MANAGED>(RawRestrictions.eq(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates an {@link TypedRestriction restriction} with an equals operator, using the <i>null</i> value for the
	 * right side of the expression.
	 * <p>
	 * For possible typings see {@link #eq(AttributeType, ATTRIBUTE)}.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> isNull(final AttributeType<MANAGED, ATTRIBUTE> attribute) {
		// No value is passed; the null comparison is built by RawRestrictions.isNull, not by
		// eq(attribute, null).
		return new TypedRestriction<MANAGED>(RawRestrictions.isNull(attribute.name()));
	}

	/**
	 * Creates an {@link TypedRestriction restriction} with an equals operator, using the <i>null</i> value for the
	 * right side of the expression.
	 * <p>
	 * For possible typings see {@link #eq(LocalizedAttributeType, ATTRIBUTE, Locale)}.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> isNull(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                          final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.isNull(attribute.getAttribute(), locale));
	}

	/**
	 * Creates an {@link TypedRestriction restriction} with a not equals operator, using the <i>null</i> value for the
	 * right side of the expression.
	 * <p>
	 * For possible typings see {@link #eq(AttributeType, ATTRIBUTE)}.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> isNotNull(final AttributeType<MANAGED, ATTRIBUTE> attribute) {
		return new TypedRestriction<MANAGED>(RawRestrictions.isNotNull(attribute.name()));
	}

	/**
	 * Creates an {@link TypedRestriction restriction} with a not equals operator, using the <i>null</i> value for the
	 * right side of the expression.
	 * <p>
	 * For possible typings see {@link #eq(LocalizedAttributeType, ATTRIBUTE, Locale)}.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> isNotNull(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                             final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.isNotNull(attribute.getAttribute(), locale));
	}

	/**
	 * Creates a like restriction on a String type expression. The <code>value</code> string is used as a like
	 * restriction.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         value used as a like restriction
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> like(final AttributeType<MANAGED, String> attribute, final String value) {
		// The value is handed on unchanged. Nothing here escapes wildcard characters in it.
		return new TypedRestriction<MANAGED>(RawRestrictions.like(attribute.name(), value));
	}

	/**
	 * Creates a like restriction on a String type expression. The <code>value</code> string is used as a like
	 * restriction.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         value used as a like restriction
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> like(final LocalizedAttributeType<MANAGED, String> attribute,
	                                                                             final String value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.like(attribute.getAttribute(), value, locale));
	}


	/**
	 * Creates a contains restriction on a String expression.
	 * The <code>value</code> string is used as contains restriction.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         value used as a contains restriction
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> contains(final AttributeType<MANAGED, String> attribute, final String value) {
		// The fragment is passed as is. RawRestrictions.contains decides how it becomes a pattern.
		return new TypedRestriction<MANAGED>(RawRestrictions.contains(attribute.name(), value));
	}

	/**
	 * Creates a like restriction on a String expression. The <code>value</code> string is
	 * used as a contains restriction.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         value used as a contains restriction
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> contains(final LocalizedAttributeType<MANAGED, String> attribute,
	                                                                                 final String value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.contains(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates a like restriction on a String expression. The <code>value</code> string is
	 * used as a startsWith restriction.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         value used as a startsWith restriction
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> startsWith(final AttributeType<MANAGED, String> attribute,
	                                                                                   final String value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.startsWith(attribute.name(), value));
	}

	/**
	 * Creates a like restriction on a String expression. The <code>value</code> string is
	 * used as a startsWith restriction.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         value used as a startsWith restriction
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> startsWith(final LocalizedAttributeType<MANAGED, String> attribute,
	                                                                                   final String value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.startsWith(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates a like restriction on a String expression. The <code>value</code> string is
	 * used as a endsWith restriction.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         value used as a endsWith restriction
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> endsWith(final AttributeType<MANAGED, String> attribute, final String value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.endsWith(attribute.name(), value));
	}

	/**
	 * Creates a like restriction on a String expression. The <code>value</code> string is
	 * used as a endsWith restriction.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         value used as a endsWith restriction
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject> TypedRestriction<MANAGED> endsWith(final LocalizedAttributeType<MANAGED, String> attribute,
	                                                                                 final String value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.endsWith(attribute.getAttribute(), value, locale));
	}


	/**
	 * Creates an {@link TypedRestriction} ensuring that a given {@link AttributeType} matches one from a set of given
	 * values.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param values      multiple values; the operator used to compose them will be 'or'
	 * @return a new {@link TypedRestriction restriction}
	 */
	@SafeVarargs
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> in(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE... values) {
		// The varargs array is forwarded as given, so a null array or zero values reach
		// RawRestrictions.in unchanged. @SafeVarargs fits because the method is static and only
		// forwards the array.
		return new TypedRestriction<MANAGED>(RawRestrictions.in(attribute.name(), values));
	}

	/**
	 * Creates an {@link TypedRestriction} ensuring that a given {@link LocalizedAttributeType} matches one from a set
	 * of given values.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param locale        the locale in which the attribute has been localized
	 * @param values      multiple values; the operator used to compose them will be 'or'
	 * @return a new {@link TypedRestriction restriction}
	 */
	@SafeVarargs
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> in(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final Locale locale, final ATTRIBUTE... values) {
		// Here the locale comes before the values, unlike eq and the other localized factories
		// where it is last, because a varargs parameter must come last.
		return new TypedRestriction<MANAGED>(RawRestrictions.in(attribute.getAttribute(), locale, values));
	}

	/**
	 * Creates an {@link TypedRestriction} ensuring that a given {@link AttributeType} mismatches all from a set
	 * of given values.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param values      multiple values; the operator used to compose them will be 'and'
	 * @return a new {@link TypedRestriction restriction}
	 */
	@SafeVarargs
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> notIn(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                         final ATTRIBUTE... values) {
		// The values are forwarded unchanged, with the same null and empty behaviour as in.
		return new TypedRestriction<MANAGED>(RawRestrictions.notIn(attribute.name(), values));
	}

	/**
	 * Creates an {@link TypedRestriction} ensuring that a given {@link LocalizedAttributeType} mismatches all from
	 * a set of given values.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param locale        the locale in which the attribute has been localized
	 * @param values      multiple values; the operator used to compose them will be 'and'
	 * @return a new {@link TypedRestriction restriction}
	 */
	@SafeVarargs
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> notIn(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                         final Locale locale, final ATTRIBUTE... values) {
		return new TypedRestriction<MANAGED>(RawRestrictions.notIn(attribute.getAttribute(), locale, values));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with LESS_THAN_OR_EQUALS operator.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         actual right side argument, i.e. the value
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> le(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.le(attribute.name(), value));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with LESS_THAN_OR_EQUALS operator.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         actual right side argument, i.e. the value
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> le(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.le(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with GREATER_THAN_OR_EQUALS operator.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         actual right side argument, i.e. the value
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> ge(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.ge(attribute.name(), value));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with GREATER_THAN_OR_EQUALS operator.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         actual right side argument, i.e. the value
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> ge(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.ge(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with GREATER_THAN operator.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         actual right side argument, i.e. the value
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> gt(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.gt(attribute.name(), value));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with GREATER_THAN operator.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         actual right side argument, i.e. the value
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> gt(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.gt(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with NOT_EQUALS operator.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         actual right hand argument, i.e. the value
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> neq(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                       final ATTRIBUTE value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.neq(attribute.name(), value));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with NOT_EQUALS operator.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         actual right hand argument, i.e. the value
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> neq(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                       final ATTRIBUTE value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.neq(attribute.getAttribute(), value, locale));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with LESS_THAN operator.
	 *
	 * @param attribute     {@link AttributeType} of the attribute to query on
	 * @param value         actual right hand argument, i.e. the value
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> lt(final AttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value) {
		return new TypedRestriction<MANAGED>(RawRestrictions.lt(attribute.name(), value));
	}

	/**
	 * Creates a {@link TypedRestriction restriction} with LESS_THAN operator.
	 *
	 * @param attribute     {@link LocalizedAttributeType} of the attribute to query on
	 * @param value         actual right hand argument, i.e. the value
	 * @param locale        the locale in which the attribute has been localized
	 * @return a new {@link TypedRestriction restriction}
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> lt(final LocalizedAttributeType<MANAGED, ATTRIBUTE> attribute,
	                                                                                      final ATTRIBUTE value, final Locale locale) {
		return new TypedRestriction<MANAGED>(RawRestrictions.lt(attribute.getAttribute(), value, locale));
	}

	/**
	 * Returns a criteria expression applying the 'not' operator to the given operand.
	 *
	 * @param operand a restriction or compound expression
	 * @return a not expression
	 */
	public static CriteriaExpression<?, ?> not(final CriteriaExpression<?, ?> operand) {
		// A compound expression is not negated as a single restriction; it becomes a unary NOT
		// node instead.
		if (operand.isCompound()) {
			// The left operand is null because NOT has one operand, carried on the right.
			return RawRestrictions.createCompoundExpression(null, operand, Operator.NOT);
		} else {
			// A simple restriction is negated by RawRestrictions and rewrapped. TypedRestriction
			// is never compound, so the result can be negated again through this same branch.
			return new TypedRestriction<>(RawRestrictions.not(operand));
		}
	}

	/**
	 * Returns a restriction applying the 'not' operator to the given argument
	 *
	 * @param operand the restriction to negate
	 * @return the negation of the given argument
	 */
	public static Restriction not(final Restriction operand) {
		return RawRestrictions.not(operand);
	}

	/**
	 * Returns {@link TypedRestriction} with NOT operator.
	 *
	 * @param argument the expression to be negated
	 * @param locale   the locale in which the attribute has been localized
	 * @return the negation of the given expression
	 */
	public static <MANAGED extends ManagedObject, ATTRIBUTE> TypedRestriction<MANAGED> not(final TypedRestriction<MANAGED> argument, final Locale locale) {
		// The locale is handed to RawRestrictions.not together with the restriction being negated.
		return new TypedRestriction<MANAGED>(RawRestrictions.not(argument, locale));
	}

	/**
	 * Returns a criteria expression that results from applying the "or" operator to the operands. If more than two
	 * operands need to be connected an arbitrary number of additional operands may be added. In this case the operators
	 * are composed 
	 * <strong>from the right to the left</strong>; e.g. <code>or(op1, A, B, C)</code>
	 * results in <code>or(A, or(B, C))</code>.
	 *
	 * @param condition    if this predicate is true a <code>null</code> value is returned
	 * @param operandA     the first operand
	 * @param furtherOperands any further operands
	 * @return the resulting criteria expression
	 */
	public static CriteriaExpression<?, ?> or(final boolean condition, final CriteriaExpression<?, ?> operandA, final CriteriaExpression<?, ?>... furtherOperands) {
		// The sense is inverted compared with and(boolean, ...): here true yields null, there
		// false yields null.
		if (condition) {
			// Callers must handle a null result.
			return null;
		}
		// A single operand is returned as is, without an OR node.
		if (furtherOperands == null || furtherOperands.length == 0) {
			return operandA;
		}
		// This splits off the first further operand so the two-operand overload applies. For
		// example, or(false, A, B, C) becomes or(A, B, [C]) and yields A OR (B OR C). With one
		// further operand the copied rest is empty, giving a single OR node.
		return or(operandA, furtherOperands[0], Arrays.copyOfRange(furtherOperands, 1, furtherOperands.length));
	}

	/**
	 * Returns a criteria expression that results from applying the "or" operator to two operands. If more than two
	 * operands need to be connected an arbitrary number of additional operands may be added. In this case the operators
	 * are composed 
	 * <strong>from the right to the left</strong>; e.g. <code>or(A, B, C)</code>
	 * results in <code>or(A, or(B, C))</code>.
	 *
	 * @param operandA     the first operand
	 * @param operandB     the second operand
	 * @param furtherOperands any further operands
	 * @return the resulting criteria expression
	 */
	public static CriteriaExpression<?, ?> or(final CriteriaExpression<?, ?> operandA, final CriteriaExpression<?, ?> operandB, final CriteriaExpression<?, ?>... furtherOperands) {
		// With exactly two operands one OR node is built. An array length is never negative, so <=
		// 0 means empty.
		if (furtherOperands == null || furtherOperands.length <= 0) {
			return RawRestrictions.createCompoundExpression(operandA, operandB, Operator.OR);
		}
		// operandB plus at least one further operand gives a list of two or more, which
		// createBinaryExpressions requires.
		final List<CriteriaExpression<?, ?>> operandList = new ArrayList<>();
		operandList.add(operandB);
		// Null elements in furtherOperands are kept; neither Arrays.asList nor addAll rejects
		// them.
		operandList.addAll(Arrays.asList(furtherOperands));
		// The nesting runs right to left: or(A, B, C, D) yields A OR (B OR (C OR D)).
		return RawRestrictions.createCompoundExpression(operandA, createBinaryExpressions(operandList, Operator.OR), Operator.OR);
	}

	/**
	 * Returns a criteria expression that results from applying the "and" operator to the operands. If more than two
	 * operands need to be connected an arbitrary number of additional operands may be added. In this case the operators
	 * are composed 
	 * <strong>from the right to the left</strong>; e.g. <code>and(op1, A, B, C)</code>
	 * results in <code>and(A, and(B, C))</code>.
	 *
	 * @param condition    if this predicate is false a <code>null</code> value is returned
	 * @param operandA     the first operand
	 * @param furtherOperands any further operands
	 * @return the resulting criteria expression
	 */
	public static CriteriaExpression<?, ?> and(final boolean condition, final CriteriaExpression<?, ?> operandA, final CriteriaExpression<?, ?>... furtherOperands) {
		// Only a true condition builds the expression; false falls through to null.
		if (condition) {
			if (furtherOperands == null || furtherOperands.length == 0) {
				return operandA;
			}
			// This uses the same splitting as or(boolean, ...). For example, and(true, A, B)
			// becomes and(A, B, []), which gives a single AND node.
			return and(operandA, furtherOperands[0], Arrays.copyOfRange(furtherOperands, 1, furtherOperands.length));
		}
		return null;
	}

	/**
	 * Returns a criteria expression that results from applying the "and" operator to two operands. If more than two
	 * operands need to be connected an arbitrary number of additional operands may be added. In this case the operators
	 * are composed 
	 * <strong>from the right to the left</strong>; e.g. <code>and(A, B, C)</code>
	 * results in <code>and(A, and(B, C))</code>.
	 *
	 * @param operandA     the first operand
	 * @param operandB     the second operand
	 * @param furtherOperands any further operands
	 * @return the resulting criteria expression
	 */
	public static CriteriaExpression<?, ?> and(final CriteriaExpression<?, ?> operandA, final CriteriaExpression<?, ?> operandB, final CriteriaExpression<?, ?>... furtherOperands) {
		// With exactly two operands one AND node is built.
		if (furtherOperands == null || furtherOperands.length <= 0) {
			return RawRestrictions.createCompoundExpression(operandA, operandB, Operator.AND);
		}

		final List<CriteriaExpression<?, ?>> operandList = new ArrayList<>();
		operandList.add(operandB);
		operandList.addAll(Arrays.asList(furtherOperands));
		// For example, and(A, B, C) yields A AND (B AND C).
		return RawRestrictions.createCompoundExpression(operandA, createBinaryExpressions(operandList, Operator.AND), Operator.AND);
	}

	/**
	 * Nests the operands from the right to the left, e.g. [A, B, C] becomes (A op (B op C)).
	 */
	private static CriteriaExpression<?, ?> createBinaryExpressions(final List<CriteriaExpression<?, ?>> operandList, final Operator operator) {
		// Fewer than two operands cannot form a binary node. Both callers in this class always
		// pass at least two.
		if (operandList.size() <= 1) {
			throw new IllegalArgumentException(String.format("Not enough expressions for composing them into binary form (%s)",
				Integer.valueOf(operandList.size())));
		}
		// The innermost node pairs the last two operands; for [A, B, C, D] it is C op D.
		CriteriaExpression<?, ?> initialExpression =
			RawRestrictions.createCompoundExpression(operandList.get(operandList.size() - 2), operandList.get(operandList.size() - 1), operator);
		if (operandList.size() > 2) {
			CriteriaExpression<?, ?> currentExpression = initialExpression;
			// This walks leftward from the third-to-last operand, wrapping the previous node each
			// time: B op (C op D), then A op (B op (C op D)).
			for (int i = operandList.size() - 3; i >= 0; i--) {
				currentExpression = RawRestrictions.createCompoundExpression(operandList.get(i), currentExpression, operator);
			}
			return currentExpression;
		} else {
			// With exactly two operands the single node is the result.
			return initialExpression;
		}
	}
}
