/*
 * Static factories that build Restriction objects from plain string attribute names. Most methods
 * create a DefaultRestriction holding attribute, operator, value and an optional locale, and every
 * such locale is cut down to its language on construction. attrEq instead yields a
 * DualAttributeRestriction whose right side is a second attribute name. not, or and and store
 * another expression as the value with a null attribute. createCompoundExpression hands two
 * expressions and an operator to CompoundRestriction. Apart from in, which rejects an empty
 * argument list, the factories do no validation.
 */
package com.calvitro.kernel.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

/**
 * utility to help create an raw criteria query using string based attribute names rather than typesave method selectors
 */
public final class RawRestrictions
{

	/**
	 * Only static factories are offered; the assert can fire only when this private constructor is
	 * reached by reflection with assertions enabled.
	 */
	private RawRestrictions()
	{
		assert false;
	}


	public static Restriction isNull(final String attribute)
	{
		return new DefaultRestriction(attribute, Operator.IS_NULL, null, null);
	}


	/**
	 * The locale given here is reduced by DefaultRestriction to its language, so a regional locale
	 * and its bare language produce the same restriction locale.
	 */
	public static Restriction isNull(final String attribute, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.IS_NULL, null, locale);
	}

	public static Restriction isNotNull(final String attribute)
	{
		return new DefaultRestriction(attribute, Operator.IS_NOT_NULL, null, null);
	}

	public static Restriction isNotNull(final String attribute, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.IS_NOT_NULL, null, locale);
	}

	/**
	 * The pattern string is stored unchanged; this factory adds no wildcard characters.
	 */
	public static Restriction like(final String attribute, final String value)
	{
		return new DefaultRestriction(attribute, Operator.LIKE, value, null);
	}


	public static Restriction like(final String attribute, final String value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.LIKE, value, locale);
	}


	public static Restriction contains(final String attribute, final String value)
	{
		return new DefaultRestriction(attribute, Operator.CONTAINS, value, null);
	}


	public static Restriction contains(final String attribute, final String value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.CONTAINS, value, locale);
	}


	public static Restriction startsWith(final String attribute, final String value)
	{
		return new DefaultRestriction(attribute, Operator.STARTS_WITH, value, null);
	}


	public static Restriction startsWith(final String attribute, final String value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.STARTS_WITH, value, locale);
	}

	public static Restriction endsWith(final String attribute, final String value)
	{
		return new DefaultRestriction(attribute, Operator.ENDS_WITH, value, null);
	}

	public static Restriction endsWith(final String attribute, final String value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.ENDS_WITH, value, locale);
	}

	public static Restriction in(final String attribute, final Object... values)
	{
		// Rejects a null or zero-length array before building anything; for example in("code")
		// throws IllegalArgumentException, while in("code", "a") stores a one-element array as the
		// value.
		if (values == null || values.length == 0)
		{
			throw new IllegalArgumentException("IN operator expects at least 1 argument");
		}
		return new DefaultRestriction(attribute, Operator.IN, values, null);
	}


	public static Restriction in(final String attribute, final Locale locale, final Object... values)
	{
		if (values == null || values.length == 0)
		{
			throw new IllegalArgumentException("IN operator expects at least 1 argument");
		}
		return new DefaultRestriction(attribute, Operator.IN, values, locale);
	}

	/**
	 * Unlike in, no length check is made, so a null or zero-length array is stored as the value as
	 * given.
	 */
	public static Restriction notIn(final String attribute, final Object... values)
	{
		return new DefaultRestriction(attribute, Operator.NOT_IN, values, null);
	}

	public static Restriction notIn(final String attribute, final Locale locale, final Object... values)
	{
		return new DefaultRestriction(attribute, Operator.NOT_IN, values, locale);
	}

	public static Restriction le(final String attribute, final Object value)
	{
		return new DefaultRestriction(attribute, Operator.LE, value, null);
	}

	public static Restriction le(final String attribute, final Object value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.LE, value, locale);
	}

	public static Restriction ge(final String attribute, final Object value)
	{
		return new DefaultRestriction(attribute, Operator.GE, value, null);
	}

	public static Restriction ge(final String attribute, final Object value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.GE, value, locale);
	}

	public static Restriction gt(final String attribute, final Object value)
	{
		return new DefaultRestriction(attribute, Operator.GT, value, null);
	}

	public static Restriction gt(final String attribute, final Object value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.GT, value, locale);
	}


	/**
	 * The right side is the name of a second attribute rather than a literal, which the returned
	 * restriction signals through isValueAnAttribute returning true.
	 */
	public static Restriction attrEq(final String leftAttribute, final String rightAttribute)
	{
		return new DualAttributeRestriction(leftAttribute, Operator.EQ, rightAttribute);
	}

	public static Restriction eq(final String attribute, final Object value)
	{
		return new DefaultRestriction(attribute, Operator.EQ, value, null);
	}

	public static Restriction eq(final String attribute, final Object value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.EQ, value, locale);
	}

	public static Restriction neq(final String attribute, final Object value)
	{
		return new DefaultRestriction(attribute, Operator.NEQ, value, null);
	}

	public static Restriction neq(final String attribute, final Object value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.NEQ, value, locale);
	}

	public static Restriction lt(final String attribute, final Object value)
	{
		return new DefaultRestriction(attribute, Operator.LT, value, null);
	}

	public static Restriction lt(final String attribute, final Object value, final Locale locale)
	{
		return new DefaultRestriction(attribute, Operator.LT, value, locale);
	}

	/**
	 * The negated expression is stored as the value and the attribute is null; this overload takes
	 * any CriteriaExpression, while the locale overload below accepts only a Restriction.
	 */
	public static Restriction not(final CriteriaExpression<?, ?> restriction)
	{
		return new DefaultRestriction(null, Operator.NOT, restriction, null);
	}

	public static Restriction not(final Restriction restriction, final Locale locale)
	{
		return new DefaultRestriction(null, Operator.NOT, restriction, locale);
	}

	/**
	 * Like and below, it wraps a single restriction as the value with a null attribute and no
	 * locale.
	 */
	public static Restriction or(final Restriction restriction)
	{
		return new DefaultRestriction(null, Operator.OR, restriction, null);
	}


	public static Restriction and(final Restriction restriction)
	{
		return new DefaultRestriction(null, Operator.AND, restriction, null);
	}

	/**
	 * Takes a raw Collection and stores it unchanged as the value, with no locale.
	 */
	public static Restriction all(final String attribute, final Collection values)
	{
		return new DefaultRestriction(attribute, Operator.ALL, values, null);
	}

	/**
	 * create a restriction with @attribute,@operator and @value.
	 *
	 * @param attribute
	 *           attribute name
	 * @param operator
	 *           operation
	 * @param value
	 *           value
	 * @return the resulting restriction
	 */
	public static Restriction createRestriction(final String attribute, final Operator operator, final Object value,
			final Locale locale)
	{
		// Any operator is accepted without checks; the locale still passes through the language
		// reduction in DefaultRestriction.
		return new DefaultRestriction(attribute, operator, value, locale);
	}


	/**
	 * create a compound expression form atemp and a restriction with operator @operator. Internal use onyl!
	 *
	 * @param temp
	 *           left expression
	 * @param restr
	 *           ryght restriction
	 * @param operator
	 *           operator
	 * @return the resulting expression
	 */
	public static CriteriaExpression<?, ?> createCompoundExpression(final CriteriaExpression<?, ?> temp,
			final CriteriaExpression<?, ?> restr, final Operator operator)
	{
		// The first argument is the left expression and the second the right; both are passed to
		// CompoundRestriction in that order with the operator last.
		return new CompoundRestriction(temp, restr, operator);
	}

	/**
	 * Public so that other code, such as the map helpers, can build a restriction with an
	 * arbitrary operator directly; all fields are final.
	 */
	public static class DefaultRestriction implements Restriction
	{

		private static final long serialVersionUID = 4517977777580854226L;

		private final String attribute;

		private final Operator operator;

		private final Object value;

		private final Locale locale;


		/**
		 * @param attribute
		 * @param operator
		 * @param value
		 * @param locale
		 */
		public DefaultRestriction(final String attribute, final Operator operator, final Object value, final Locale locale)
		{
			this.attribute = attribute;
			this.operator = operator;
			this.value = value;
			// Reducing the locale here means every DefaultRestriction stores at most a language,
			// whichever factory created it.
			this.locale = getLanguage(locale);
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#getLeftValue()
		 */
		@Override
		public String getLeftValue()
		{
			return attribute;
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#getOperator()
		 */
		@Override
		public Operator getOperator()
		{
			return operator;
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#getRightValue()
		 */
		@Override
		public Object getRightValue()
		{
			return value;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#getAttribute()
		 */
		@Override
		public String getAttribute()
		{
			// Delegates to getLeftValue, so a subclass overriding getLeftValue changes both
			// results.
			return getLeftValue();
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#getValue()
		 */
		@Override
		public Object getValue()
		{
			return getRightValue();
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#getLocale()
		 */
		@Override
		public Locale getLocale()
		{
			return locale;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.calvitro.kernel.api.Restriction#isValueAnAttribute()
		 */
		@Override
		public boolean isValueAnAttribute()
		{
			return false;
		}


		@Override
		public String toString()
		{
			return new StringBuilder("[attribute=").append(attribute).append(", operator=").append(operator).append(", value=")
					.append(value).append(", ").append("locale=").append(locale).append("]").toString();
		}

		/**
		 * Reduces the locale to a locale holding only its language.
		 *
		 * @param myLocale
		 * @return
		 */
		private Locale getLanguage(final Locale myLocale)
		{
			// A null locale stays null, which is what every factory without a locale argument
			// passes.
			if (myLocale == null)
			{
				return null;
			}

			// Locale's getters do not return null, so for any non-null locale this test holds and
			// a new Locale is built from the language alone; for example de_CH becomes de, and fr
			// becomes a new fr instance.
			if (myLocale.getLanguage() != null && (myLocale.getCountry() != null || myLocale.getVariant() != null))
			{
				return new Locale(myLocale.getLanguage());
			}

			return myLocale;
		}

		@Override
		public boolean isCompound()
		{
			return false;
		}

	}

	/**
	 * Package-private and created in this class only by attrEq; both sides are attribute names and
	 * no locale is kept.
	 */
	static class DualAttributeRestriction implements Restriction
	{

		private static final long serialVersionUID = 6851493381755017694L;

		private final String leftAttribute;

		private final String rightAttribute;

		private final Operator operator;

		public DualAttributeRestriction(final String leftAttribute, final Operator operator, final String rightAttribute)
		{
			this.leftAttribute = leftAttribute;
			this.rightAttribute = rightAttribute;
			this.operator = operator;
		}

		@Override
		public String getLeftValue()
		{
			return leftAttribute;
		}

		@Override
		public Operator getOperator()
		{
			return operator;
		}

		@Override
		public Serializable getRightValue()
		{
			// Returns the second attribute name, narrowed to Serializable through the covariant
			// return type.
			return rightAttribute;
		}

		@Override
		public String getAttribute()
		{
			return getLeftValue();
		}

		@Override
		public Object getValue()
		{
			return getRightValue();
		}

		@Override
		public Locale getLocale()
		{
			// Comparisons between two attributes carry no locale.
			return null;
		}

		@Override
		public boolean isValueAnAttribute()
		{
			// Always true, which tells readers of the restriction that getRightValue names an
			// attribute rather than holding a literal.
			return true;
		}

		@Override
		public boolean isCompound()
		{
			return false;
		}

		@Override
		public String toString()
		{
			return new StringBuilder("{").append("leftAttribute=").append(leftAttribute).append(", rightAttribute=")
					.append(rightAttribute).append(", operator=").append(operator).append('}').toString();
		}

	}


}
