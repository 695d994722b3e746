package com.calvitro.kernel.media.jdbc.util;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Runs one query and keeps its connection, statement and result set open until {@link #close()},
 * so a caller can read from the result set (e.g. a stream of a column) after the query returned.
 * Close may be called from any thread and more than once.
 */
public class CloseableDBCursor implements Closeable
{
	private final DataSource dataSource;
	private final PreparedStatementCreator statementCreator;

	private Connection connection;
	private PreparedStatement statement;
	private ResultSet resultSet;

	public CloseableDBCursor(final DataSource dataSource, final PreparedStatementCreator statementCreator)
	{
		this.dataSource = dataSource;
		this.statementCreator = statementCreator;
	}

	/**
	 * Runs the query on the first call and returns the same result set on later calls.
	 */
	public synchronized ResultSet getResultSet() throws SQLException
	{
		if (resultSet == null)
		{
			connection = DataSourceUtils.getConnection(dataSource);
			statement = statementCreator.createPreparedStatement(connection);
			resultSet = statement.executeQuery();
		}
		return resultSet;
	}

	/**
	 * Closes the result set and the statement and releases the connection.
	 */
	@Override
	public synchronized void close()
	{
		JdbcUtils.closeResultSet(resultSet);
		JdbcUtils.closeStatement(statement);
		DataSourceUtils.releaseConnection(connection, dataSource);
		resultSet = null;
		statement = null;
		connection = null;
	}
}
