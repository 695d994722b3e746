/*
 * Shared base for Spring PreparedStatementSetter implementations that write one entity row. It
 * keeps the tenant, type code, primary key, attribute holders, value mapper and deployment service
 * given at construction and exposes them to subclasses. A subclass builds its statement from these
 * fields, returns the SQL text from getSqlStatementString and binds parameters in setValues
 * through setPreparedStatementValue. getSqlLobValue wraps a stream so it can be bound to a blob
 * parameter.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.InvalidSqlException;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;

public abstract class AbstractPreparedStatementSetter implements PreparedStatementSetter
{
	/**
	 * Quote string put around identifiers; protected so subclasses can hand it to
	 * SqlStatementBuilder.
	 */
	protected final String delimiter;
	private final String tenant;
	private final String typeCode;
	private final List<AttributeValueColumnHolder> attributesToPersist;
	private final String dbPrimaryKey;
	private final ValueMapper jdbcValueMapping;
	private final DeploymentService deploymentService;

	public AbstractPreparedStatementSetter(final String tenant, final String typeCode,
			final List<AttributeValueColumnHolder> attributesToPersist, final String dbPrimaryKey, final ValueMapper jdbcValueMapping,
			final DeploymentService deploymentService, final String delimiter)
	{
		this.tenant = tenant;
		this.typeCode = typeCode;
		this.attributesToPersist = attributesToPersist;
		this.dbPrimaryKey = dbPrimaryKey;
		this.jdbcValueMapping = jdbcValueMapping;
		this.deploymentService = deploymentService;
		this.delimiter = delimiter;
	}

	protected final String escape(final String identifier)
	{
		// With delimiter " and identifier name the result is "name"; the identifier itself is
		// appended unchanged.
		return delimiter + identifier + delimiter;
	}

	protected <T> void setPreparedStatementValue(final PreparedStatement preparedStatement, final int index,
			final Class<T> attributeClass, final Object columnValue) throws SQLException
	{
		// The value mapper chooses the JDBC setter from attributeClass; the cast to T is
		// unchecked.
		jdbcValueMapping.setValue(preparedStatement, index, attributeClass, (T) columnValue);
	}

	protected SqlLobValue getSqlLobValue(final InputStream inputStream)
	{
		// Length -1 pairs with a lob creator whose setBlobAsBinaryStream ignores contentLength and
		// calls the length-less setBinaryStream, so the stream is bound without a known size.
		return new SqlLobValue(inputStream, -1, new DefaultLobHandler()
		{
			@Override
			public LobCreator getLobCreator()
			{
				return new DefaultLobCreator()
				{
					@Override
					public void setBlobAsBinaryStream(final PreparedStatement ps, final int paramIndex,
							final InputStream binaryStream, final int contentLength) throws SQLException
					{
						ps.setBinaryStream(paramIndex, binaryStream);
					}
				};
			}
		});
	}

	/**
	 * @return the sql statement
	 * @throws InvalidSqlException
	 *            if the sql is invalid
	 */
	public abstract String getSqlStatementString() throws InvalidSqlException;

	protected String getDbPrimaryKey()
	{
		return dbPrimaryKey;
	}

	protected List<AttributeValueColumnHolder> getAttributesToPersist()
	{
		return attributesToPersist;
	}

	protected String getTypeCode()
	{
		return typeCode;
	}

	protected String getTenant()
	{
		return tenant;
	}

	protected ValueMapper getJdbcValueMapping()
	{
		return jdbcValueMapping;
	}

	protected DeploymentService getDeploymentService()
	{
		return deploymentService;
	}


}
