/*
 * Models a WHERE condition as a tree: each node holds a column, an operator and child conditions
 * joined by AND or OR, and renders itself to SQL with ? placeholders. The iterator and values()
 * walk nodes in the same pre-order as build(), node before its children, so placeholders and bind
 * values line up. An alias callback can set a table prefix on the node whose identifier matches.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.calvitro.kernel.api.AggregateOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Represents a (potentially) tree-structured relational condition.
 */
public class SqlCondition implements Iterable<SqlCondition>, AliasListener {

	public static enum RelationCondition {
		AND, OR
	};

	public static enum ConditionType {
		/**
		 * Each operator carries its own surrounding spaces, so build() concatenates them directly.
		 */
		EQ(" = "), IN(" IN "), NEQ(" <> "), LT(" < "), GT(" > "), LE(" <= "), GE(" >= "), LIKE(" LIKE "), IS_NULL(" IS NULL "), IS_NOT_NULL(" IS NOT NULL "), NOT_IN(" NOT IN "),
		NOT("NOT "),
		EXISTS("EXISTS "),;

		private final String sql;

		private ConditionType(String sql) {
			this.sql = sql;
		}

		public String toSql() {
			return this.sql;
		}
	}

	private final ConditionType type;

	private final SqlColumn column;

	/**
	 * Children in insertion order; each one records its link to the preceding text in
	 * prevRelation.
	 */
	private final List<SqlCondition> nexts = new ArrayList<>();

	private RelationCondition prevRelation;

	private AggregateOperator aggregateOperator;

	private String prefix;
	private Object aliasIdentifier;

	public SqlCondition(final SqlColumn column, final SqlCondition.ConditionType type) {
		this.column = column;
		this.type = type;
	}

	public SqlCondition(final SqlColumn column, final SqlCondition.ConditionType type, AggregateOperator aggregateOperator) {
		this.column = column;
		this.type = type;
		this.aggregateOperator = aggregateOperator;

	}

	/**
	 * Sets the child's relation and appends it, returning this node rather than the child, so
	 * chained calls all attach to the same parent.
	 */
	public SqlCondition and(final SqlCondition condition) {
		condition.setPrevRelation(RelationCondition.AND);
		nexts.add(condition);
		return this;
	}

	public SqlCondition next(final SqlCondition condition, final RelationCondition rel) {
		condition.setPrevRelation(rel);
		nexts.add(condition);
		return this;
	}

	ConditionType getType() {
		return type;
	}

	public SqlColumn getColumn() {
		return column;
	}

	RelationCondition getPrevRelation() {
		return prevRelation;
	}

	void setPrevRelation(final RelationCondition prevRelation) {
		this.prevRelation = prevRelation;
	}

    @Override
    public Iterator<SqlCondition> iterator() {
        // Pre-order: this node first, then each child's whole subtree in insertion order.
        return Iterators.concat(Arrays.asList(this).iterator(),
                        Iterators.concat(Iterators.transform(nexts.iterator(), next -> next.iterator())));
    }

    public Iterable<Object> values() {
		final ImmutableList.Builder<Object> values = new ImmutableList.Builder<>();
		// getValue() yields an empty list for a null value, so such nodes add nothing to the
		// values.
		if (column.getValue()!=null){
			values.addAll(column.getValue());
		}
		return Iterables.concat(values.build(),
				Iterables.concat(Iterables.transform(nexts, new Function<SqlCondition, Iterable<Object>>() {
			@Override
			@Nullable
			public Iterable<Object> apply(@Nullable final SqlCondition condition) {
				return condition.values();
			}
		})));
	}

	/**
	 * A node with children wraps itself and them in parentheses. Example with delimiter " and
	 * eq("a",1).and(eq("b",2)): the root writes ( "a" = ? and the child adds AND "b" = ?, giving
	 * ("a" = ? AND "b" = ?).
	 */
	public String build(String delimiter) {
		final StringBuilder sb = new StringBuilder();
		if (getPrevRelation() != null) {
			sb.append(" ").append(getPrevRelation().name()).append(" ");
		}
		if (!nexts.isEmpty()) {
			sb.append(" (");
		}
		if (getAggregateOperator() != null) {
			sb.append(getAggregateOperator().name()).append("(");
		}
		if (getPrefix() != null) {
			sb.append(delimiter).append(getPrefix()).append(delimiter).append(".");
		}
		if (!Objects.isNull(getColumn()) && !Objects.isNull(getColumn().getDbColumnName())) {
			sb.append(delimiter).append(getColumn().getDbColumnName()).append(delimiter);
		}
		if (getAggregateOperator() != null) {
			sb.append(")");
		}
		if (!Objects.isNull(getType())) {
			sb.append(getType().toSql());
		}
		// Null tests take no operand, so no placeholder is written; an IN over three values writes
		// (?,?,?).
		if (getType() != ConditionType.IS_NULL && getType() != ConditionType.IS_NOT_NULL) {
			if (!Objects.isNull(getColumn())) {
				sb.append(getColumn().marks());
			}
		}
		if (!nexts.isEmpty()) {
			for (final SqlCondition next : nexts) {
				sb.append(next.build(delimiter));
			}
		}
		if (!nexts.isEmpty()) {
			sb.append(")");
		}
		return sb.toString();
	}

	public AggregateOperator getAggregateOperator() {
		return aggregateOperator;
	}

	public SqlCondition setAggregateOperator(AggregateOperator aggregateOperator) {
		this.aggregateOperator = aggregateOperator;
		return this;
	}

	public String getPrefix() {
		return prefix;
	}

	public SqlCondition setAliasIdentifier(Object aliasIdentifier) {
		this.aliasIdentifier = aliasIdentifier;
		return this;
	}

	@Override
	public void onAliasChange(Object key, String alias) {
		// Only the node registered under this key takes the alias, which build() then writes
		// quoted before the column.
		if (this.aliasIdentifier!=null && this.aliasIdentifier.equals(key)) {
			prefix = alias;
		}
	}

}
