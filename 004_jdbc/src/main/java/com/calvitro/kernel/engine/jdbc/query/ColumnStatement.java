/*
 * Adds columns to a statement, ignoring any name already present so the first definition wins.
 * Each add returns the statement as its own subtype for chaining.
 */
package com.calvitro.kernel.engine.jdbc.query;

public abstract class ColumnStatement<T> extends Statement {
	/**
	 * Takes the delimiter before the table name, the reverse of the subclass constructors.
	 */
	ColumnStatement(final String delimiter, final String tableName) {
		super(delimiter, tableName);
	}

	public T addColumn(final String dbColumnName) {
		if (!isColumnExist(dbColumnName)) {
			columns.add(new SqlColumn(dbColumnName));
			columnNames.add(dbColumnName);
		}
		// The cast holds while each subclass passes itself as T, as InsertStatement does.
		return (T) this;
	}

	public T addColumn(final String dbColumnName, final Object value, final Class<?> clazz) {
		if (!isColumnExist(dbColumnName)) {
			columns.add(new SqlColumn(dbColumnName, value, clazz));
			columnNames.add(dbColumnName);
		}
		return (T) this;
	}

	public T addColumn(final String dbColumnName, final Object value) {
		if (!isColumnExist(dbColumnName)) {
			columns.add(new SqlColumn(dbColumnName, value));
			columnNames.add(dbColumnName);
		}
		return (T) this;
	}

	private boolean isColumnExist(final String columnName) {
		return columnNames.contains(columnName);
	}
}
