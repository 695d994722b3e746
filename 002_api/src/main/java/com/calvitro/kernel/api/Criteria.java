/*
 * Holds a query specification: type code, tenant, subtype flag, joins, the criteria array of
 * restrictions, selected attributes, ordering, limit and cache settings. The shorter constructors
 * delegate to the full one with caching off and a TTL of 0, and the first one also includes
 * subtypes. The getters for orderBy and joins turn null into an empty list, while the other
 * collections are returned as stored.
 */
package com.calvitro.kernel.api;

import ch.lambdaj.Lambda;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Data structure for holding generic specifications
 */
public class Criteria implements CriteriaArrayElement
{
	private static final long serialVersionUID = 7862692084756152678L;
	private final List<OrderBy> orderBy;
	private final Integer limit;
	private final String typeCode;
	private final String tenant;
	private final boolean withSubtypes;
	private final Collection<CriteriaArrayElement> array;
	private final Collection<String> attributes;
	private final List<Join> joins;
	private final boolean cacheable;
	private final long TTLms;

	public Criteria(final String typeCode, final String tenant, final List<Join> joins, final Collection<CriteriaArrayElement> array, final Collection<String> attributes, final List<OrderBy> orderBy, final Integer limit)
	{
		this(typeCode, tenant, true, joins, array, attributes, orderBy, limit, false, 0);
	}

	public Criteria(final String typeCode, final String tenant, final boolean withSubtypes, final List<Join> joins, final Collection<CriteriaArrayElement> array, final Collection<String> attributes, final List<OrderBy> orderBy, final Integer limit)
	{
		this(typeCode, tenant, withSubtypes, joins, array, attributes, orderBy, limit, false, 0);
	}

	public Criteria(final String typeCode, final String tenant, final boolean withSubtypes, final List<Join> joins, final Collection<CriteriaArrayElement> array, final Collection<String> attributes, final List<OrderBy> orderBy, final Integer limit, final boolean cacheable, final long TTLms)
	{
		this.typeCode = typeCode;
		this.withSubtypes = withSubtypes;
		this.array = array;
		this.attributes = attributes;
		this.orderBy = orderBy;
		this.limit = limit;
		this.joins = joins;
		this.tenant = tenant;
		this.cacheable = cacheable;
		this.TTLms = TTLms;
	}

	public String getTypeCode()
	{
		return typeCode;
	}

	public Collection<String> getAttributes()
	{
		return attributes;
	}

	public Collection<CriteriaArrayElement> getCriteriaArray()
	{
		return array;
	}

	public List<OrderBy> getOrderBy()
	{
		// Returning an empty list for null lets callers iterate without a null check;
		// getCriteriaArray and getAttributes do not do this and may return null.
		return orderBy == null ? Collections.<OrderBy>emptyList() : orderBy;
	}

	public Integer getLimit()
	{
		return limit;
	}

	public boolean isWithSubtypes()
	{
		return withSubtypes;
	}

	public List<Join> getJoins()
	{
		return joins == null ? Collections.<Join>emptyList() : joins;
	}

	public Join getJoinByAlias(final String alias)
	{
		for (final Join join : getJoins())
		{
			// Calls equals on the alias, so a null alias throws NullPointerException as soon as
			// one join exists; with no joins, or no match, the method returns null.
			if (alias.equals(join.getAlias()))
			{
				return join;
			}
		}
		return null;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	@Override
	public String toString()
	{
		// Passes each collection through null2Empty so that null ones print as empty. The array
		// part has no brackets, and cacheable and TTLms are left out.
		return "Criteria{" +
				"orderBy=[" + Lambda.join(null2Empty(orderBy), ",") + "]" +
				", limit=" + limit +
				", typeCode=" + typeCode +
				", tenant=" + tenant +
				", withSubtypes=" + withSubtypes +
				", array=" + Lambda.join(null2Empty(array), ",") +
				", attributes=[" + Lambda.join(null2Empty(attributes), ",") + "]" +
				", joins=[" + Lambda.join(null2Empty(joins), ",") + "]" +
				'}';
	}

	public String getTenant()
	{
		return tenant;
	}

	public long getTTLms()
	{
		return TTLms;
	}

	/**
	 * Adapter for iteration: null becomes an empty list, and any other iterable is returned
	 * unchanged.
	 */
	public static <Q> Iterable<Q> null2Empty(final Iterable<Q> it)
	{
		if (it == null)
		{
			return Collections.emptyList();
		}
		return it;
	}
}
