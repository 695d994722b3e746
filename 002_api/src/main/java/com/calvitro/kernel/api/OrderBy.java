package com.calvitro.kernel.api;

import com.calvitro.kernel.api.query.FingerPrint;

import java.io.Serializable;

/**
 * Immutable type that contains sort criteria.
 *
 */
public class OrderBy implements Serializable, FingerPrint
{

	private static final long serialVersionUID = -1509833411280625490L;

	private final String attribute;
	private final boolean ascending;
	/**
	 * Null unless the three-argument constructor is used.
	 */
	private final String parentCode;

	/**
	 * creates a new {@link OrderBy} for an atribute and the direction to be asc or desc.
	 *
	 * @param attribute
	 * @param ascending
	 */
	public OrderBy(final String attribute, final boolean ascending)
	{
		this.attribute = attribute;
		this.ascending = ascending;
		this.parentCode = null;
	}

	public OrderBy(final String attribute, final boolean ascending, final String parentTypeCode)
	{
		this.attribute = attribute;
		this.ascending = ascending;
		this.parentCode = parentTypeCode;
	}

	/**
	 * returns the attribute name.
	 */
	public String getAttribute()
	{
		return attribute;
	}

	/**
	 * returns the sort direction.
	 *
	 * @return <code>true</code> if ordering is to be done in ascending order, otherwise <code>false</code> results in
	 *         descending order
	 */
	public boolean isAscending()
	{
		return ascending;
	}

	/**
	 * Returns parent code
	 * 
	 * @return
	 */
	public String getParentCode()
	{
		return parentCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// parentCode is not printed here, though it does enter fingerPrint().
		return new StringBuilder("OrderBy [attribute=").append(attribute).append(", ascending=").append(ascending).append("]")
				.toString();
	}

	@Override
	public CharSequence fingerPrint()
	{
		// Parts are joined without separators and end with '}'; e.g. ("name", true, null) gives
		// "nametruenull}". 123 is only the initial capacity, and the builder itself is returned.
		return new StringBuilder(123).append(attribute).append(ascending).append(parentCode).append('}');
	}

}
