/*
 * Builds a Criteria step by step. Restrictions go into one flat list that alternates expression,
 * operator, expression, while joins, ordering, limit and cache settings are kept apart and only
 * combined in getCriteria. where must open the list, and and/or fall back to where while the list
 * is empty. join followed by on sets a join's reference attribute, and the attribute names used by
 * simple restrictions are collected for the resulting Criteria.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaArrayElement;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.Join;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.Restriction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * CriteriaQueryBuilder is used for building overly complex arrays of restrictions. It centralizes the adding of
 * restrictions.
 */
@NotThreadSafe
public class CriteriaQueryBuilder
{

	// join orderBy limit are not included in array
	private final List<CriteriaArrayElement> array = new ArrayList<CriteriaArrayElement>();
	/**
	 * Names referenced by non-compound restrictions, including restrictions nested as values; it
	 * is a set, so repeats collapse.
	 */
	private final Set<String> attributes = new HashSet<String>();
	private final String typeCode;
	private final String tenant;
	private final boolean withSubtypes;
	private final List<OrderBy> orderBy = new ArrayList<OrderBy>();
	/**
	 * Stays null until limit is called and is handed to Criteria as is.
	 */
	private Integer limit;
	private final List<Join> joins = new ArrayList<Join>();
	/**
	 * Set by join and cleared by where with a simple restriction; on is accepted only while it is
	 * true.
	 */
	private boolean joinMode;
	/**
	 * An alias must begin with a letter and continue with letters, digits or $, so a1 passes while
	 * 1a and a_b throw.
	 */
	private static final Pattern aliasPattern = Pattern.compile("([a-zA-Z]+[a-zA-Z$0-9]*)");
	private boolean cacheable;
	private long ttlms;

	public CriteriaQueryBuilder(final String typeCode, final String tenant)
	{
		this.typeCode = typeCode;
		withSubtypes = true;
		this.tenant = tenant;
	}

	public CriteriaQueryBuilder(final String typeCode, final String tenant, final boolean withSubtypes)
	{
		this.typeCode = typeCode;
		this.withSubtypes = withSubtypes;
		this.tenant = tenant;
	}

	/**
	 * Registers first condition for the query
	 */
	public CriteriaQueryBuilder where(final CriteriaExpression<?, ?> restriction)
	{
		// Since a null restriction leaves the list empty, a following and or or still becomes the
		// first entry.
		if (!array.isEmpty())
		{
			throw new IllegalArgumentException("First restriction already specified");
		}
		if (restriction == null)
		{
			return this;
		}
		((List) array).add(restriction);
		// Compound expressions are stored, but their attributes are not collected; anything else
		// is cast to Restriction.
		if (!restriction.isCompound())
		{
			joinMode = false;
			registerAttr((Restriction) restriction);
		}
		return this;
	}

	/**
	 * Registers additional with 'AND' operator
	 */
	public CriteriaQueryBuilder and(final CriteriaExpression<?, ?> restriction)
	{
		// Delegating keeps the list from starting with an operator: and(a).or(b) gives [a, OR, b].
		if (array.isEmpty())
		{
			return where(restriction);
		}
		if (restriction == null)
		{
			return this;
		}
		// The operator goes in before the restriction to keep the alternating shape.
		array.add(Operator.AND);
		((List) array).add(restriction);
		if (!restriction.isCompound())
		{
			registerAttr((Restriction) restriction);
		}
		return this;
	}

	/**
	 * Registers additional with 'OR' operator
	 */
	public CriteriaQueryBuilder or(final CriteriaExpression<?, ?> restriction)
	{
		if (array.isEmpty())
		{
			return where(restriction);
		}

		if (restriction == null)
		{
			return this;
		}
		array.add(Operator.OR);
		((List) array).add(restriction);
		if (!restriction.isCompound())
		{
			registerAttr((Restriction) restriction);
		}
		return this;
	}

	public CriteriaQueryBuilder order(final String attribute, final boolean ascending)
	{
		orderBy.add(new OrderBy(attribute, ascending));
		return this;
	}

	public CriteriaQueryBuilder order(final String attribute)
	{
		orderBy.add(new OrderBy(attribute, true));
		return this;
	}

	public CriteriaQueryBuilder limit(final int count)
	{
		limit = count;
		return this;
	}

	/**
	 * Returns the main type code of the query
	 */
	public String getTypeCode()
	{
		return typeCode;
	}

	/**
	 * Constructs executable criteria query from the restriction array
	 */
	public Criteria getCriteria()
	{
		// Each call builds a new Criteria from the builder's current state; ttlms defaults to 0
		// and cacheable to false.
		return new Criteria(getTypeCode(), tenant, withSubtypes, joins, array, attributes, orderBy, limit, cacheable, ttlms);
	}

	/**
	 * Registers new where join.
	 */
	public CriteriaQueryBuilder join(final String joinedTypeCode, final String alias)
	{
		if (!aliasPattern.matcher(alias).matches())
		{
			throw new IllegalArgumentException("Only letters and digits are allowed in alias name. Incorrect alias: " + alias);
		}
		joins.add(new Join(joinedTypeCode, alias));
		joinMode = true;
		return this;
	}

	/**
	 * Sets the reference attribute of the last registered {@link #join(String, String)}
	 */
	public CriteriaQueryBuilder on(final String attribute)
	{
		if (!joinMode)
		{
			throw new IllegalArgumentException("Misplaced ON clause - should be used after JOIN");
		}
		// Applies to the most recently added join only.
		getLastJoin().setReferenceAttribute(attribute);
		return this;
	}

	/**
	 * Signalizes that the queries may be cached.
	 */
	public CriteriaQueryBuilder setCacheable(final boolean cacheable)
	{
		this.cacheable = cacheable;
		return this;
	}

	/**
	 * Sets the time to live in milliseconds.
	 */
	public CriteriaQueryBuilder setTTL(final long miliseconds)
	{
		this.ttlms = miliseconds;
		return this;
	}

	private void registerAttr(final Restriction restriction)
	{
		if (restriction.getAttribute() != null)
		{
			attributes.add(restriction.getAttribute());
		}
		// Recurses while the value is itself a Restriction, so a chain of nested restrictions
		// registers every attribute along it.
		if (restriction.getValue() instanceof Restriction)
		{
			registerAttr((Restriction) restriction.getValue());
		}
	}

	private Join getLastJoin()
	{
		final int lastIndex = joins.size() - 1;
		if (lastIndex < 0)
		{
			throw new IllegalArgumentException("on operator requires preceding join operator");
		}
		return joins.get(lastIndex);
	}

	public String getTenant()
	{
		return tenant;
	}

}
