/*
 * Unchecked error raised when a statement cannot be built into valid SQL.
 */
package com.calvitro.kernel.engine.jdbc.query;

public class InvalidSqlException extends RuntimeException
{
	public InvalidSqlException(final String s)
	{
		super(s);
	}
}
