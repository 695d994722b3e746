/*
 * Immutable description of a typed query: result class, where chain, subtype flag, tenant and
 * ordering. It is created through the nested Builder and reduced to a text key by fingerPrint.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.api.query.QueryBuilder;

public class Query<T>
{
	private final Class<T> type;
	private final ChainExpression where;
	private final boolean withSubTypes;
	private final String tenant;
	private final Iterable<OrderBy> orderBy;

	/**
	 * Protected, so code outside the package and its subclasses obtains instances through Builder.
	 */
	protected Query(final String tenant, final Class type, final ChainExpression where, final boolean withSubTypes,
			final Iterable<OrderBy> orderBy, final Pageable page)
	{
		this.tenant = tenant;
		this.type = type;
		this.where = where;
		this.withSubTypes = withSubTypes;
		this.orderBy = orderBy;
	}

	public ChainExpression getWhere()
	{
		return where;
	}

	public boolean isWithSubTypes()
	{
		return withSubTypes;
	}

	public Class<T> getType()
	{
		return type;
	}

	public String getTenant()
	{
		return tenant;
	}

	public Iterable<OrderBy> getOrderBy()
	{
		return orderBy;
	}


	/**
	 * Concatenates each field's toString in a fixed order, so two queries share a fingerprint
	 * exactly when these texts match; the ordering is rendered by the Iterable's own toString.
	 */
	public String fingerPrint()
	{
		return new StringBuilder("type=").append(type).append(", where=").append(where).append(", withSubTypes=")
				.append(withSubTypes).append(", tenant='").append(tenant).append(", orderBy=").append(orderBy).toString();
	}

	/**
	 * Mutable collector with no checks; fields left unset reach the Query as null, or as false for
	 * the subtype flag.
	 */
	public static class Builder<T>
	{
		private String tenant;
		private Class<T> type;
		private ChainExpression where;
		private boolean withSubTypes;
		private QueryBuilder.CacheMode cacheable = QueryBuilder.CacheMode.BYPASS;
		private Iterable<OrderBy> orderBy;
		private Pageable page;

		public Builder setType(final Class<T> type)
		{
			this.type = type;
			return this;
		}

		public Builder setTenant(final String tenant)
		{
			this.tenant = tenant;
			return this;
		}

		public Builder setWhere(final ChainExpression where)
		{
			this.where = where;
			return this;
		}

		public Builder setWithSubTypes(final boolean withSubTypes)
		{
			this.withSubTypes = withSubTypes;
			return this;
		}

		public Builder setOrderBy(final Iterable<OrderBy> orderBy)
		{
			this.orderBy = orderBy;
			return this;
		}

		public Query build()
		{
			// Each call creates a new Query from the current settings, so one Builder can produce
			// several.
			return new Query(tenant, type, where, withSubTypes, orderBy, page);
		}
	}
}
