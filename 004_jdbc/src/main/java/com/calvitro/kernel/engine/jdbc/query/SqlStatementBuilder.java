/*
 * Factory that fixes the identifier delimiter once, from the ddlutils Platform or given directly,
 * and hands it to every statement it creates.
 */
package com.calvitro.kernel.engine.jdbc.query;

import org.apache.ddlutils.Platform;

public class SqlStatementBuilder
{
	private final String delimeter;

	public SqlStatementBuilder(final Platform platform)
	{
		delimeter = platform.getPlatformInfo().getDelimiterToken();
	}

	public SqlStatementBuilder(final String delimiter)
	{
		delimeter = delimiter;
	}

	public SelectStatement createSelect(final String tableName)
	{
		// Statement constructors take the table first and the delimiter second, the reverse of the
		// Statement superclass order.
		return new SelectStatement(tableName, delimeter);
	}

	public InsertStatement createInsert(final String tableName)
	{
		return new InsertStatement(tableName, delimeter);
	}

	public DeleteStatement createDelete(final String tableName)
	{
		return new DeleteStatement(tableName, delimeter);
	}

	public UpdateStatement createUpdate(final String tableName)
	{
		return new UpdateStatement(tableName, delimeter);
	}
}
