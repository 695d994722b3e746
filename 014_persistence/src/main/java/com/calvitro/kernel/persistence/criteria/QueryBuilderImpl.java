/*
 * Fluent QueryBuilder that records a where chain, ordering, subtype flag, cache mode and paging,
 * then runs them through the persistence service. resultList and count each build a fresh Query
 * plus QueryProperties, call the service, and drop records the supplied predicate rejects.
 * resultList also maps the remaining records to T with the converter, and first takes the head of
 * resultList.
 */
package com.calvitro.kernel.persistence.criteria;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.exceptions.AmbiguousIdentifierException;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.api.query.QueryBuilder;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nullable;

public class QueryBuilderImpl<T> implements QueryBuilder<T>
{

	private final Class<T> type;
	private final PersistenceService persistenceService;
	private final Function<EntityRecord, T> converter;
	private final Predicate<EntityRecord> filterDeleted;
	private final String tenant;
	private ChainExpression where;
	private boolean withSubTypes;
	private Iterable<OrderBy> orderBy;
	private QueryBuilder.CacheMode cacheMode = QueryBuilder.CacheMode.BYPASS;
	/**
	 * Offset 0 and max -1 are the defaults that QueryProperties treats as unpaged.
	 */
	private int offset = 0;
	private int max = -1;

	public QueryBuilderImpl(final String tenant, final Class<T> clazz, final PersistenceService persistenceService,
			final Function<EntityRecord, T> converter, final Predicate<EntityRecord> filter)
	{
		this.tenant = tenant;
		type = clazz;
		this.persistenceService = persistenceService;
		this.converter = converter;
		this.filterDeleted = filter;
	}

	@Override
	public QueryBuilder<T> cacheMode(final QueryBuilder.CacheMode mode)
	{
		cacheMode = mode;
		return this;
	}

	@Override
	public QueryBuilder<T> where(final ChainExpression chainExpression)
	{
		where = chainExpression;
		return this;
	}

	@Override
	public QueryBuilder<T> order(final String... attributes)
	{
		// Lazy view over the varargs array: OrderBy objects are created anew on each iteration,
		// all ascending, and the call replaces any earlier ordering.
		orderBy = Iterables.transform(Arrays.asList(attributes), new Function<String, OrderBy>()
		{
			@Override
			@Nullable
			public OrderBy apply(@Nullable final String o)
			{
				return new OrderBy(o, true);
			}
		});
		return this;
	}

	@Override
	public <MANAGED extends ManagedObject, ATTRIBUTE> QueryBuilder<T> order(final AttributeType<MANAGED, ATTRIBUTE>... attributes)
	{
		orderBy = Iterables.transform(Arrays.asList(attributes), new Function<AttributeType, OrderBy>()
		{
			@Override
			@Nullable
			public OrderBy apply(@Nullable final AttributeType o)
			{
				// A null element throws NullPointerException only when the ordering is iterated,
				// not here.
				return new OrderBy(o.name(), true);
			}
		});
		return this;
	}

	@Override
	public QueryBuilder<T> order(final Iterable<OrderBy> orderBy)
	{
		this.orderBy = orderBy;
		return this;
	}

	@Override
	public QueryBuilder<T> withSubTypes(final boolean withSubTypes)
	{
		this.withSubTypes = withSubTypes;
		return this;
	}

	@Override
	public QueryBuilder<T> setOffset(final int offset)
	{
		// Stored without checks; QueryProperties.build decides how the value affects paging.
		this.offset = offset;
		return this;
	}

	@Override
	public QueryBuilder<T> setMax(final int max)
	{
		this.max = max;
		return this;
	}

	@Override
	public Iterable<T> resultList()
	{
		final QueryProperties properties = QueryProperties.builder().setCacheMode(cacheMode).setOffset(offset).setMax(max)
				.build();
		// The service is queried immediately, but the filter and converter are Guava views, so
		// they run again on every iteration of the returned Iterable.
		return Iterables.transform(Iterables.filter(persistenceService.query(buildQuery(), properties), filterDeleted), converter);
	}

	Query<T> buildQuery()
	{
		// Cache mode and paging are not part of the Query; they travel separately in
		// QueryProperties.
		return new Query.Builder<T>().setType(type).setTenant(tenant).setWhere(where).setOrderBy(orderBy)
				.setWithSubTypes(withSubTypes).build();
	}

	@Override
	public T first() throws AmbiguousIdentifierException, ManagedObjectNotFoundException
	{
		final Iterator<T> iterator = resultList().iterator();
		// Uses the current offset and max, and returns null when nothing passes the filter.
		if (iterator.hasNext())
		{
			return iterator.next();
		}
		return null;
	}

	@Override
	public long count()
	{
		// Ignores offset and max, and applies the same deleted filter as resultList.
		final QueryProperties properties = QueryProperties.builder().setCacheMode(cacheMode).setOffset(0).setMax(-1).build();
		// Iterables.size walks the whole filtered result; the converter is skipped because only
		// the number matters.
		return Iterables.size(Iterables.filter(persistenceService.query(buildQuery(), properties), filterDeleted));
	}


}
