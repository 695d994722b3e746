/*
 * Assembles a SELECT statement from attribute lists set through chained setters; all parts are
 * optional except FROM. build first calls updatePrefix, which hands every FROM and JOIN table's
 * alias to the select, group-by and order-by fields and to the WHERE and HAVING condition
 * elements. The fields take that alias as their prefix only when their alias identifier matches.
 * The clauses are then rendered in SQL order with one delimiter, and values() returns the WHERE
 * and HAVING bind values in that same order.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.utils.KernelUtils;

import java.util.Set;

import javax.annotation.Nullable;

public class Select
{
	private Iterable<SelectAttribute> select;

	private Iterable<FromAttribute> from;

	private SqlCondition where;

	private Iterable<SelectField> groupBy;

	private SqlCondition having;

	/**
	 * Since JoinAttribute equality uses only the joined table name, a hash-based set keeps one
	 * join per table name, whatever the alias.
	 */
	private Set<JoinAttribute> join;

	private Iterable<OrderByAttribute> orderBy;

	public Select select(final Iterable<SelectAttribute> selectAttributes)
	{
		this.select = selectAttributes;
		return this;
	}

	public Select from(final Iterable<FromAttribute> fromAttributes)
	{
		this.from = fromAttributes;
		return this;
	}

	public Select join(final Set<JoinAttribute> joinAttributes)
	{
		this.join = joinAttributes;
		return this;
	}

	public Select where(final SqlCondition condition)
	{
		this.where = condition;
		return this;
	}

	public Select groupBy(final Iterable<SelectField> groupBy)
	{
		this.groupBy = groupBy;
		return this;
	}

	public Select having(final SqlCondition condition)
	{
		this.having = condition;
		return this;
	}

	public Select orderBy(final Iterable<OrderByAttribute> orderBy)
	{
		this.orderBy = orderBy;
		return this;
	}

	/**
	 * Collects bind values in the order they appear in the SQL text, WHERE before HAVING, matching
	 * build.
	 */
	public Iterable<Object> values()
	{
		final ImmutableList.Builder<Object> values = new ImmutableList.Builder<>();
		if (where != null)
		{
			values.addAll(where.values());
		}
		if (having != null)
		{
			values.addAll(having.values());
		}
		return values.build();
	}

	public String build(final String delimiter)
	{
		// Building without a FROM list throws IllegalArgumentException.
		Preconditions.checkArgument(from != null, "from should be set");
		// Runs first so every field carries the current table alias before rendering.
		updatePrefix();
		// Renders each part with this call's delimiter.
		final Function<DelimiterBuilder, CharSequence> toString = new Delimiter2String(delimiter);
		final StringBuilder sb = new StringBuilder("SELECT ");

		// select
		if (select != null && !Iterables.isEmpty(select))
		{
			// Columns are comma-joined; a null or empty list gives SELECT * instead.
			sb.append(KernelUtils.join(',', Iterables.transform(select, toString)));
		}
		else
		{
			// no select attributes given
			sb.append("*");
		}

		// from
		{
			sb.append(" FROM ").append(KernelUtils.join(',', Iterables.transform(from, toString)));
		}
		// JOIN
		if (join != null)
		{
			// No separator is added here because each JoinAttribute renders its own leading JOIN
			// keyword.
			sb.append(KernelUtils.join(' ', Iterables.transform(join, toString)));
		}
		// where
		if (this.where != null)
		{
			sb.append(" WHERE ").append(this.where.build(delimiter));
		}
		//group by
		if (groupBy != null && !Iterables.isEmpty(groupBy))
		{
			sb.append(" GROUP BY ").append(KernelUtils.join(',', Iterables.transform(groupBy, toString)));
		}
		// having
		if (this.having != null)
		{
			sb.append(" HAVING ").append(this.having.build(delimiter));
		}

		// order by
		if (orderBy != null && !Iterables.isEmpty(orderBy))
		{
			sb.append(" ORDER BY ").append(KernelUtils.join(',', Iterables.transform(orderBy, toString)));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	void updatePrefix()
	{
		// Walks the FROM tables and then the table of each join, so joined tables can also set
		// prefixes.
		for (FromAttribute fromAttribute : Iterables.concat(from, Iterables.transform(
				join != null ? join : new ImmutableList.Builder<JoinAttribute>().build(), new Function<JoinAttribute, FromAttribute>()
				{
					@Nullable
					@Override
					public FromAttribute apply(@Nullable final JoinAttribute joinAttribute)
					{
						return joinAttribute.getTable();
					}
				})))
		{

			// Iterables.transform is lazy, so these wraps only queue the alias callback. It fires
			// on each field whenever build later iterates the lists, and one wrap is layered per
			// table.
			this.select(Iterables.transform(KernelUtils.null2Empty(this.select), new AliasChangeFunction(fromAttribute)))
					.groupBy(Iterables.transform(KernelUtils.null2Empty(groupBy), new AliasChangeFunction(fromAttribute)))
					.orderBy(Iterables.transform(KernelUtils.null2Empty(orderBy), new AliasChangeFunction(fromAttribute)));
			// Eager instead: the predicate always returns false, so any() visits every condition
			// element and skips none.
			Iterables.any(KernelUtils.null2Empty(having), new AliasChangePredicate(fromAttribute));
			Iterables.any(KernelUtils.null2Empty(where), new AliasChangePredicate(fromAttribute));
		}
	}

	/**
	 * A column reference that takes its prefix from the table whose alias identifier it shares. T
	 * is the concrete subtype, so setters chain without casts.
	 */
	public static class SelectField<T extends SelectField> implements AliasListener, DelimiterBuilder
	{
		private final String dbColumnName;
		private String prefix;
		private Object aliasIdentifier;

		public SelectField(final String dbColumnName)
		{
			this.dbColumnName = dbColumnName;
		}

		public String getPrefix()
		{
			return prefix;
		}

		public T setPrefix(final String prefix)
		{
			this.prefix = prefix;
			return (T) this;
		}

		public T setAliasIdentifier(final Object aliasIdentifier)
		{
			this.aliasIdentifier = aliasIdentifier;
			return (T) this;
		}

		@Override
		public void onAliasChange(final Object key, final String alias)
		{
			// Fields without an identifier keep their prefix. A matching table with no alias sets
			// the prefix to null, which drops it from the output.
			if (this.aliasIdentifier != null && this.aliasIdentifier.equals(key))
			{
				setPrefix(alias);
			}
		}

		public String getDbColumnName()
		{
			return dbColumnName;
		}

		@Override
		public CharSequence build(final String delimiter)
		{
			final StringBuilder sb = new StringBuilder();
			if (getPrefix() != null)
			{
				// With prefix p, column name and a double quote as delimiter, this yields
				// "p"."name".
				sb.append(delimiter).append(getPrefix()).append(delimiter).append(".");
			}
			return sb.append(delimiter).append(getDbColumnName()).append(delimiter);
		}
	}

	public static class OrderByAttribute extends SelectField<OrderByAttribute>
	{
		/**
		 * Defaults to ascending when setOrder is never called.
		 */
		private Order order = Order.ASC;

		public OrderByAttribute(final String dbColumnName)
		{
			super(dbColumnName);
		}

		public OrderByAttribute setOrder(final Order order)
		{
			this.order = order;
			return this;
		}

		@Override
		public CharSequence build(final String delimiter)
		{
			// Appends the enum name, e.g. "p"."name" DESC.
			return new StringBuilder(super.build(delimiter)).append(" ").append(order.name());
		}

		public enum Order
		{
			ASC,
			DESC
		}

	}

	public static class SelectAttribute extends SelectField<SelectAttribute>
	{
		/**
		 * Null means a plain column; otherwise the column is wrapped in the operator's name and
		 * parentheses.
		 */
		private AggregateOperator aggregateOperator;
		private String alias;

		public SelectAttribute(final String dbColumnName)
		{
			super(dbColumnName);
		}

		public AggregateOperator getAggregateOperator()
		{
			return aggregateOperator;
		}

		public SelectAttribute setAggregateOperator(final AggregateOperator aggregateOperator)
		{
			this.aggregateOperator = aggregateOperator;
			return this;
		}

		public String getAlias()
		{
			return alias;
		}

		public SelectAttribute setAlias(final String alias)
		{
			this.alias = alias;
			return this;
		}

		@Override
		public CharSequence build(final String delimiter)
		{
			final StringBuilder sb = new StringBuilder();
			if (getAggregateOperator() != null)
			{
				sb.append(getAggregateOperator().name()).append("(");
			}
			sb.append(super.build(delimiter));
			if (getAggregateOperator() != null)
			{
				sb.append(")");
			}
			if (alias != null)
			{
				// The output alias is quoted with the same delimiter as the columns.
				sb.append(" AS ").append(delimiter).append(alias).append(delimiter);
			}
			return sb;
		}
	}

	/**
	 * A table in the FROM list; its alias and alias identifier drive the prefix updates in
	 * updatePrefix.
	 */
	public static class FromAttribute implements DelimiterBuilder
	{
		private final String tableName;
		private String alias;
		private Object aliasIdentifier;

		public FromAttribute(final String tableName)
		{
			Preconditions.checkArgument(tableName != null, "table name must not be null");
			this.tableName = tableName;
		}

		public FromAttribute(final String tableName, final String alias, final Object aliasIdentifier)
		{
			this(tableName);
			this.alias = alias;
			this.aliasIdentifier = aliasIdentifier;
		}

		public String getTableName()
		{
			return tableName;
		}

		public String getAlias()
		{
			return alias;
		}

		public String getName()
		{
			// The alias wins when set, so JOIN conditions name the table the same way the FROM
			// clause does.
			return alias != null ? alias : tableName;
		}

		public Object getAliasIdentifier()
		{
			return aliasIdentifier;
		}

		public void setAliasIdentifier(final Object aliasIdentifier)
		{
			this.aliasIdentifier = aliasIdentifier;
		}

		@Override
		public CharSequence build(final String delimiter)
		{
			// The space and the delimited alias are added only when an alias exists.
			return KernelUtils.concat(delimiter, tableName, delimiter, alias != null ? " " : "",
					alias != null ? new StringBuilder().append(delimiter).append(alias).append(delimiter) : "");
		}
	}

	public static class JoinAttribute implements DelimiterBuilder
	{
		private final FromAttribute table;
		private final FromAttribute on;
		private final String joinAttribute; // based on tableName from
											// FromAttribute table
		private final String onAttribute; // based on tableName from FromAttribute
											// on

		public JoinAttribute(final FromAttribute table, final String joinAttribute, final FromAttribute on, final String onAttribute)
		{
			this.table = table;
			this.on = on;
			this.joinAttribute = joinAttribute;
			this.onAttribute = onAttribute;
		}

		public FromAttribute getTable()
		{
			return table;
		}

		public FromAttribute getOn()
		{
			return on;
		}

		public String getJoinAttribute()
		{
			return joinAttribute;
		}

		@Override
		public CharSequence build(final String delimiter)
		{
			// With table alias i, joinAttribute pk, on alias o, onAttribute item and a
			// double-quote delimiter, the condition reads "i"."pk"="o"."item".
			return new StringBuilder(" JOIN ").append(table.build(delimiter)).append(" ON ").append(delimiter)
					.append(table.getName()).append(delimiter).append(".").append(delimiter).append(joinAttribute).append(delimiter)
					.append("=").append(delimiter).append(on.getName()).append(delimiter).append(".").append(delimiter)
					.append(onAttribute).append(delimiter);
		}

		@Override
		public int hashCode()
		{
			// Only the table name counts, matching equals; the alias and join columns are ignored.
			return table.getTableName().hashCode();
		}

		@Override
		public boolean equals(final Object obj)
		{
			return obj instanceof JoinAttribute && table.getTableName().equals(((JoinAttribute) obj).getTable().getTableName());
		}
	}

	/**
	 * Pushes a table's alias to each condition element; it is used with Iterables.any only for
	 * this side effect.
	 */
	static class AliasChangePredicate implements Predicate<AliasListener>
	{
		private final FromAttribute fromAttribute;

		public AliasChangePredicate(final FromAttribute fromAttribute)
		{
			this.fromAttribute = fromAttribute;
		}

		@Override
		public boolean apply(@Nullable final AliasListener input)
		{
			input.onAliasChange(fromAttribute.getAliasIdentifier(), fromAttribute.getAlias());
			return false;
		}
	}

	/**
	 * Same push for fields; it returns the input itself, so the transformed view yields the same
	 * updated objects.
	 */
	static class AliasChangeFunction<T extends AliasListener> implements Function<T, T>
	{
		private final FromAttribute fromAttribute;

		public AliasChangeFunction(final FromAttribute fromAttribute)
		{
			this.fromAttribute = fromAttribute;
		}

		@Nullable
		@Override
		public T apply(@Nullable final T selectAttribute)
		{
			selectAttribute.onAliasChange(fromAttribute.getAliasIdentifier(), fromAttribute.getAlias());
			return selectAttribute;
		}
	}

	/**
	 * Adapts DelimiterBuilder.build to a Guava Function so lists can be rendered with
	 * Iterables.transform.
	 */
	static class Delimiter2String implements Function<DelimiterBuilder, CharSequence>
	{
		private final String delimiter;

		Delimiter2String(final String delimiter)
		{
			this.delimiter = delimiter;
		}

		@Nullable
		@Override
		public CharSequence apply(@Nullable final DelimiterBuilder sqlBuilder)
		{
			return sqlBuilder.build(delimiter);
		}
	}

}
