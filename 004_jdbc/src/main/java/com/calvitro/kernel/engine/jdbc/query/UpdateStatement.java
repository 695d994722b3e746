/*
 * Builds an UPDATE string with one escaped column = ? pair per added column and an optional WHERE
 * from the SqlCondition tree.
 */
package com.calvitro.kernel.engine.jdbc.query;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

public class UpdateStatement extends ColumnStatement<UpdateStatement>
{
	public UpdateStatement(final String tableName, final String delimiter)
	{
		super(delimiter, tableName);
	}

	public UpdateStatement where(final SqlCondition where) {
		this.where = where;
		return this;
	}

	@Override
	public String build() throws InvalidSqlException
	{
		final StringBuilder sb = new StringBuilder("UPDATE ").append(escape(tableName)).append(" SET ");
		final ImmutableList.Builder<String> statements = new ImmutableList.Builder<>();
		// An UPDATE needs at least one SET column, so an empty list fails with
		// InvalidSqlException.
		if (columns.isEmpty())
		{
			throw new InvalidSqlException("no columns defined");
		}
		for (final SqlColumn column : columns)
		{
			// Columns a and b with where eq("id") give UPDATE "t" SET "a" = ?,"b" = ? WHERE "id" =
			// ?.
			statements.add(Joiner.on("").join(escape(column.getDbColumnName()), " = ", "?"));
		}
		sb.append(Joiner.on(',').join(statements.build()));
		if (where != null)
		{
			sb.append(" WHERE ");
			sb.append(where.build(delimiter));
		}
		return sb.toString();
	}
}
