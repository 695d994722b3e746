package com.calvitro.kernel.engine.jdbc.ddl.hana;

import org.apache.ddlutils.Platform;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;

/**
 * Platform that also reports the names it uses for tables and columns.
 */
public interface HybrisPlatform extends Platform
{

	/**
	 * Returns the name of a table
	 */
	public String getTableName(Table table);

	/**
	 * Returns the name of a column
	 */
	public String getColumnName(Column column);

}
