/*
 * Builds a parameterised INSERT with one ? per column, so values must be bound in the order the
 * columns were added.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

public class InsertStatement extends ColumnStatement<InsertStatement> {
	InsertStatement(final String tableName, final String delimiter) {
		super(delimiter, tableName);
	}

	@Override
	public String build() throws InvalidSqlException {
		// An INSERT without columns is rejected here rather than built as invalid SQL.
		if (columns.isEmpty()) {
			throw new InvalidSqlException("no columns defined");
		}

		final StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ").append(escape(tableName)).append("(");
		// column names
		{
			final ImmutableList.Builder<String> names = new ImmutableList.Builder<String>();

			for (final SqlColumn column : columns) {
				names.add(escape(column.getDbColumnName()));
			}
			sqlBuilder.append(Joiner.on(',').join(names.build())).append(")");
		}
		// values
		{
			// For columns a and b this ends with (a,b) VALUES (?,?), with the names passed through
			// escape.
			return sqlBuilder.append(" VALUES ").append("(")
					.append(Joiner.on(',').join(Collections.nCopies(columns.size(), "?"))).append(")").toString();
		}
	}
}
