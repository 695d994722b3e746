/*
 * Builds a ddlutils Table step by step. Each column gets a type, with a default size and scale for
 * VARCHAR, NUMERIC and DECIMAL that an explicit size can override. Index names are made by the
 * platform's SQL builder. A foreign-key column also gets a non-unique index of its own. The caller
 * reads the finished Table from getTable.
 */
package com.calvitro.kernel.engine.jdbc.ddl;

import java.sql.Types;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.UniqueIndex;

public final class TableBuilder {

	static final String IDX_PREFIX = "IDX";
	static final String FK_PREFIX = "FK";

	private final Table table;
	private final Platform platform;

	public TableBuilder(final Table table, final Platform platform) {
		this.table = table;
		this.platform = platform;
	}

	public TableBuilder(final String name, final Platform platform) {
		this.table = new Table();
		table.setName(name);
		this.platform = platform;
	}

	public Column addColumn(final String name, final int type) {
		final Column column = new Column();
		column.setName(name);
		column.setTypeCode(type);
		setDefaultSizeAndScale(column);
		table.addColumn(column);
		return column;
	}

	public Column addColumn(final String name, final int type, final int size) {
		final Column column = addColumn(name, type);
		// Runs after the defaults, so the given size replaces them and the scale becomes 0; for
		// example, DECIMAL with size 10 ends as 10,0 rather than 20,5.
		column.setSizeAndScale(size, 0);
		return column;
	}

	public Column addFkColumn(final String name, final int type, final int size) {
		final Column column = addColumn(name, type, size);
		// The index takes the column's own name, with the FK prefix.
		createIndex(TableBuilder.FK_PREFIX, name, column);
		return column;
	}

	public void createIndex(final String prefix, final String name, final Column... columns) {

		addToIndex(prefix, name, new NonUniqueIndex(), columns);
	}

	public void createUniqueIndex(final String prefix, final String name, final Column... columns) {
		addToIndex(prefix, name, new UniqueIndex(), columns);

	}

	private void addToIndex(final String prefix, final String name, final Index index, final Column... columns) {

		// A null prefix falls back to IDX; the platform then builds the index name from the
		// prefix, table and name.
		final String idxPrefix = prefix == null ? IDX_PREFIX : prefix;
		for (final Column column : columns) {
			index.addColumn(new IndexColumn(column));
		}
		index.setName(platform.getSqlBuilder().getConstraintName(idxPrefix, table, name, null));
		table.addIndex(index);
	}

	private void setDefaultSizeAndScale(final Column column) {
		// Other type codes keep whatever size and scale a new Column already has.
		switch (column.getTypeCode()) {
			case Types.VARCHAR:
				column.setSizeAndScale(255, 0);
				break;
			case Types.NUMERIC:
			case Types.DECIMAL:
				column.setSizeAndScale(20, 5);
				break;
		}
	}

	public Table getTable() {
		return table;
	}
}
