/*
 * Builds and binds a single-row INSERT for an entity. buildInsertStatementSql must run first: it
 * creates the statement for the type's table with the id, type code and tenant columns, then one
 * column per attribute holder in list order. getSqlStatementString renders that SQL. setValues
 * binds the column values to parameters 1..n in the same order, blob values through SqlLobValue
 * and all others through the value mapper.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.google.common.collect.Iterators;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.InsertStatement;
import com.calvitro.kernel.engine.jdbc.query.InvalidSqlException;
import com.calvitro.kernel.engine.jdbc.query.SqlColumn;
import com.calvitro.kernel.engine.jdbc.query.SqlStatementBuilder;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.jdbc.core.support.SqlLobValue;

/**
 * Class used for inserting the entities in DB
 */
public class InsertPreparedStatementSetter extends AbstractPreparedStatementSetter
{

	/**
	 * Null until buildInsertStatementSql runs; setValues and getSqlStatementString dereference it,
	 * so they throw NullPointerException if called before it.
	 */
	protected InsertStatement insertStatement;

	public InsertPreparedStatementSetter(final String tenant, final String typeCode,
			final List<AttributeValueColumnHolder> attributesToPersist, final String dbPrimaryKey, final ValueMapper jdbcValueMapping,
			final DeploymentService deploymentService, final String delimiter)
	{
		super(tenant, typeCode, attributesToPersist, dbPrimaryKey, jdbcValueMapping, deploymentService, delimiter);
	}

	@Override
	public void setValues(final PreparedStatement ps) throws SQLException
	{
		final List<SqlColumn> values = insertStatement.getColumns();
		int i = 1;
		for (final SqlColumn column : values)
		{
			// Only the first element of a column's value collection is bound; a null or empty
			// collection binds null.
			final Iterator<?> o = column.getValue() != null ? column.getValue().iterator() : Iterators.emptyIterator();
			final Object value = o.hasNext() ? o.next() : null;
			if (value instanceof SqlLobValue)
			{
				final SqlLobValue sqlLobValue = (SqlLobValue) value;
				// The index i advances once per column whether the value is a blob or goes through
				// the mapper, keeping parameter positions aligned with column order.
				sqlLobValue.setTypeValue(ps, i++, Types.BLOB, "schemaless");
			}
			else
			{
				setPreparedStatementValue(ps, i++, column.getClazz(), value);
			}
		}
	}

	@Override
	public String getSqlStatementString() throws InvalidSqlException
	{
		return insertStatement.build();
	}

	public void buildInsertStatementSql()
	{
		final String typeCode = getTypeCode();
		insertStatement = new SqlStatementBuilder(delimiter).createInsert(getDeploymentService().getTableName(typeCode));

		insertStatement.addColumn(getDeploymentService().getIdColumnName(typeCode), getDbPrimaryKey(), String.class);
		insertStatement.addColumn(getDeploymentService().getTypeCodeColumnName(typeCode), typeCode, String.class).addColumn(
				getDeploymentService().getTenantColumnName(typeCode), getTenant(), String.class);

		for (final AttributeValueColumnHolder attrValColHolder : getAttributesToPersist())
		{
			final String columnName = attrValColHolder.getDbColumnName();
			insertStatement.addColumn(columnName, attrValColHolder.getAttributeValue(), attrValColHolder.getDeclaredAttributeClass());
		}
	}

	@Override
	public String toString()
	{
		// Lists the attribute holders only, not the id, type code or tenant values.
		return Arrays.deepToString(getAttributesToPersist().toArray());
	}
}
