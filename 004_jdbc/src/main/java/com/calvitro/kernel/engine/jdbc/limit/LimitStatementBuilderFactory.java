/*
 * Picks a paging builder by database name: the SQL Server and Oracle keys get their own builders,
 * and any other name, including empty, falls back to the LIMIT/OFFSET builder. An instance keeps
 * one name and forwards to the Pageable variant. The static QueryProperties variant also fixes
 * each builder's row offset.
 */
package com.calvitro.kernel.engine.jdbc.limit;

import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.criteria.QueryProperties;

public class LimitStatementBuilderFactory
{

	private final String dbName;

	public LimitStatementBuilderFactory(final String dbName)
	{
		// A null name becomes empty because a switch on a null String throws NullPointerException;
		// the static methods get no such guard.
		this.dbName = dbName == null ? "" : dbName;
	}

	public LimitStatementBuilder getLimitStatementBuilder(final String selectString, final Pageable pageInfo)
	{
		return LimitStatementBuilderFactory.limitStatementBuilder(dbName, selectString, pageInfo);
	}

	public static LimitStatementBuilder limitStatementBuilder(final String dbName, final String selectString,
			final Pageable pageInfo)
	{
		LimitStatementBuilder limitStatement;

		switch(dbName) {
			case "MsSql":
				limitStatement = new MSSqlServerLimitStatementBuilder(selectString, pageInfo);
				break;
			case "Oracle":
			case "Oracle9":
			case "Oracle10":
				limitStatement = new OracleLimitStatementBuilder(selectString, pageInfo);
				break;
			default:
				limitStatement = new DefaultLimitStatementBuilder(selectString, pageInfo);
				break;
		}

		return limitStatement;
	}

	public static LimitStatementBuilder limitStatementBuilder(final String dbName, final String selectString,
			final QueryProperties pageInfo)
	{
		LimitStatementBuilder limitStatement;

		switch(dbName) {
			case "MsSql":
				// One, because with QueryProperties this builder's outer SELECT * returns the
				// row-number column first.
				limitStatement = new MSSqlServerLimitStatementBuilder(selectString, pageInfo, 1);
				break;
			case "Oracle":
			case "Oracle9":
			case "Oracle10":
				limitStatement = new OracleLimitStatementBuilder(selectString, pageInfo, 0);
				break;
			default:
				limitStatement = new DefaultLimitStatementBuilder(selectString, pageInfo, 0);
				break;
		}

		return limitStatement;
	}
}
