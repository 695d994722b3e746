/*
 * Base for the SQL statement builders: holds the table, delimiter, plain columns and an optional
 * SqlCondition tree, and leaves build() to subclasses. getValues() and getColumns() both walk the
 * plain columns first and then the where tree in pre-order, which is the order in which subclasses
 * write placeholders, so bind values and positions stay aligned.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.collect.ImmutableList;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition.ConditionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * super type for sql-statements. Offers conditions and values.
 */
public abstract class Statement
{
	public static final char SPACE = ' ';

	/**
	 * The optional identifier delimiter (i.e. double-quote).
	 */
	protected final String delimiter;
	protected final String tableName;

	/**
	 * Utility for convenience checks.
	 */
	protected final Set<String> columnNames = new HashSet<>();

	/**
	 * the simple column-based field-filters.
	 */
	protected final List<SqlColumn> columns = new ArrayList<>();

	/**
	 * The optional where clause.
	 */
	protected SqlCondition where;

	protected Statement(final String delimiter, final String tableName)
	{
		this.delimiter = delimiter;
		this.tableName = tableName;
	}

	/**
	 * Creates a column-condition of the supplied information.
	 */
	public static SqlCondition eq(final String column, final Object value, final Class clazz)
	{
		return new SqlCondition(new SqlColumn(column, value, clazz), ConditionType.EQ);
	}

	public static SqlCondition eq(final String column, final Object value)
	{
		return new SqlCondition(new SqlColumn(column, value), ConditionType.EQ);
	}

	public static SqlCondition eq(final String column)
	{
		return new SqlCondition(new SqlColumn(column), ConditionType.EQ);
	}

	/**
	 * IN conditions use SqlColumnList so each list element gets its own placeholder and bind
	 * value.
	 */
	public static SqlCondition in(final String column, final List value, final Class clazz)
	{
		return new SqlCondition(new SqlColumnList(column, value, clazz), ConditionType.IN);
	}

	public static SqlCondition in(final String column, final List value)
	{
		return new SqlCondition(new SqlColumnList(column, value), ConditionType.IN);
	}

	/**
	 * returns a list for the values. The list-order depends on the creation-order of the filter-expressions.
	 */
    public List<Object> getValues() {
		// Example: an update setting a and b with where id = 5 yields [a's value, b's value, 5];
		// null values add nothing and arrays add one entry per element.
		final ImmutableList.Builder<Object> ret = new ImmutableList.Builder<>();
		for (final SqlColumn column : columns) {
			column.pushValue(ret);
		}
		if (where != null) {
			for (final SqlCondition condition : where) {
				condition.getColumn().pushValue(ret);
			}
		}
        return ret.build();
	}

	public abstract String build() throws InvalidSqlException;

	/**
	 * Wraps the name in the delimiter on both sides, e.g. name becomes "name" for a double-quote
	 * delimiter.
	 */
	String escape(String identifier) {
		return delimiter + identifier + delimiter;
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<SqlColumn> getColumns()
	{
        ImmutableList.Builder<SqlColumn> ret = new ImmutableList.Builder().addAll(columns);
        if (where != null) {
            for (final SqlCondition sqlCondition : where) {
                ret.add(sqlCondition.getColumn());
            }
        }
        return ret.build();
	}

	public int getColumnIndex(String column)
	{
		// Positions are 1-based like JDBC indexes and follow getColumns() order; the first name
		// match wins and an unknown name throws IllegalArgumentException.
		int i = 1;
		for (final SqlColumn sqlColumn : getColumns()) {
			if (sqlColumn.getDbColumnName().equals(column)) {
				return i;
			}
			i++;
		}
		throw new IllegalArgumentException("column not found:" + column);
	}

	@Override
	public String toString()
	{
		// Returns the exception message instead of SQL when build() rejects the statement, so
		// toString never throws InvalidSqlException.
		try
		{
			return build();
		}
		catch (final InvalidSqlException e)
		{
			return e.getMessage();
		}
	}
}
