/*
 * Builds a SELECT query string for one table, listing the added columns or * and appending the
 * WHERE text of an optional SqlCondition tree; bind values come from Statement.getValues().
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

public class SelectStatement extends ColumnStatement<SelectStatement>
{
	SelectStatement(String tableName, String delimiter)
	{
		super(delimiter, tableName);
	}

	public SelectStatement where(final SqlCondition where) {
		this.where = where;
		return this;
	}

	@Override
	public String build()
	{
		final StringBuilder sb = new StringBuilder("SELECT ");
		// With no columns every column is selected, e.g. SELECT * FROM "t"; otherwise the escaped
		// names are comma-joined with no spaces.
		if (columns.isEmpty())
		{
			sb.append("*");
		}
		else
		{
			final ImmutableList.Builder<String> statements = new ImmutableList.Builder<>();
			for (final SqlColumn column : columns)
			{
				statements.add(escape(column.getDbColumnName()));
			}
			sb.append(Joiner.on(',').join(statements.build()));
		}
		sb.append(" FROM ").append(escape(tableName));
		if (where != null)
		{
			sb.append(" WHERE ");
			sb.append(where.build(delimiter));
		}
		return sb.toString();
	}
}
