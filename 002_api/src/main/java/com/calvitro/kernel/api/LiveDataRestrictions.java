/*
 * Static factories that build Restriction values for live data queries. Each comparison factory
 * wraps an attribute name, an Operator and a value in a LiveDataRestriction whose fields never
 * change after construction. or and and put another restriction in the value slot and leave the
 * attribute null. groups returns the LivaDataGroupRestriction subclass. None of these restrictions
 * carries a locale or treats its value as an attribute name.
 */
package com.calvitro.kernel.api;

import java.util.Locale;

/**
 *
 * utility to help create an live data criteria query
 */
public final class LiveDataRestrictions
{

	/**
	 * The class only holds static factories, so the constructor is private; the assert fails only
	 * if it is reached by reflection while assertions are enabled.
	 */
	private LiveDataRestrictions()
	{
		assert false;
	}


	public static Restriction le(final String attribute, final Object value)
	{
		return new LiveDataRestriction(attribute, Operator.LE, value);
	}

	public static Restriction ge(final String attribute, final Object value)
	{
		return new LiveDataRestriction(attribute, Operator.GE, value);
	}

	public static Restriction gt(final String attribute, final Object value)
	{
		return new LiveDataRestriction(attribute, Operator.GT, value);
	}

	public static Restriction eq(final String attribute, final Object value)
	{
		return new LiveDataRestriction(attribute, Operator.EQ, value);
	}

	public static Restriction neq(final String attribute, final Object value)
	{
		return new LiveDataRestriction(attribute, Operator.NEQ, value);
	}


	public static Restriction lt(final String attribute, final Object value)
	{
		return new LiveDataRestriction(attribute, Operator.LT, value);
	}



	/**
	 * The nested restriction becomes the right value and the attribute is null, so callers read
	 * the operand through getRightValue rather than getAttribute.
	 */
	public static Restriction or(final Restriction restriction)
	{
		return new LiveDataRestriction(null, Operator.OR, restriction);
	}


	public static Restriction and(final Restriction restriction)
	{
		return new LiveDataRestriction(null, Operator.AND, restriction);
	}

	/**
	 * The varargs array itself is stored as the value with a null attribute and Operator.NONE; for
	 * example groups("a", "b") yields a value of length two, and a call with no arguments stores a
	 * zero-length array.
	 */
	public static Restriction groups(final String... groupOrder)
	{
		return new LivaDataGroupRestriction(null, Operator.NONE, groupOrder);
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
	public static Restriction createRestriction(final String attribute, final Operator operator, final Object value)
	{
		// Passes any Operator through unchecked, including ones that have no dedicated factory
		// above.
		return new LiveDataRestriction(attribute, operator, value);
	}

	/**
	 * All three fields are final and set only in the constructor, so an instance never changes
	 * after it is built.
	 */
	public static class LiveDataRestriction implements Restriction
	{

		private static final long serialVersionUID = 6253776942000928740L;

		private final String attribute;

		private final Operator operator;

		private final Object value;


		/**
		 * @param attribute
		 * @param operator
		 * @param value
		 */
		public LiveDataRestriction(final String attribute, final Operator operator, final Object value)
		{
			this.attribute = attribute;
			this.operator = operator;
			this.value = value;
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
			// Live data restrictions carry no locale, so this is always null.
			return null;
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
					.append(value).toString();
		}

		@Override
		public boolean isCompound()
		{
			return false;
		}

	}

	/**
	 * Adds no state or behaviour, so only its runtime type sets a groups restriction apart from a
	 * plain LiveDataRestriction.
	 */
	public static class LivaDataGroupRestriction extends LiveDataRestriction
	{
		public LivaDataGroupRestriction(final String attribute, final Operator operator, final Object value)
		{
			super(attribute, operator, value);
		}
	}


}
