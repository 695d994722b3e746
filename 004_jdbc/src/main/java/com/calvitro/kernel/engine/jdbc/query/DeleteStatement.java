/*
 * Builds DELETE FROM for one table, with an optional WHERE rendered using the statement's
 * delimiter.
 */
package com.calvitro.kernel.engine.jdbc.query;

public class DeleteStatement extends Statement {

	DeleteStatement(final String tableName, final String delimiter) {
		super(delimiter, tableName);
	}

	public DeleteStatement where(final SqlCondition where) {
		this.where = where;
		return this;
	}

	@Override
	public String build() {
		final StringBuilder sqlBuilder = new StringBuilder("DELETE FROM ").append(escape(tableName));
		// With no condition set there is no WHERE, so the statement targets every row.
		if (where != null) {
			sqlBuilder.append(" WHERE ").append(where.build(delimiter));
		}
		return sqlBuilder.toString();
	}
}
