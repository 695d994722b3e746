/*
 * Builds and binds a single-row UPDATE for an entity, with optional optimistic locking. When a
 * version attribute is given, the constructor finds its holder, remembers the current value and
 * replaces the holder's value with that value plus one. The SET clause then writes the new version
 * while the WHERE clause matches the old one. buildUpdateStatement must run before
 * getSqlStatementString or setValues; it sets every holder's column and conditions on the primary
 * key and, if present, the old version.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.google.common.collect.Iterators;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.InvalidSqlException;
import com.calvitro.kernel.engine.jdbc.query.SqlColumn;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition;
import com.calvitro.kernel.engine.jdbc.query.SqlStatementBuilder;
import com.calvitro.kernel.engine.jdbc.query.Statement;
import com.calvitro.kernel.engine.jdbc.query.UpdateStatement;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.SqlLobValue;

/**
 * Class used for updating the entities in DB
 */
public class UpdatePreparedStatementSetter extends AbstractPreparedStatementSetter
{
	private final Logger logger = LoggerFactory.getLogger(UpdatePreparedStatementSetter.class);

	/**
	 * Optional; when null, no version is checked or incremented.
	 */
	private final Attribute versionAttribute;

	protected UpdateStatement updateStatement;

	/**
	 * Holder of the version attribute, carrying the incremented version after construction; null
	 * when no version attribute is given.
	 */
	private AttributeValueColumnHolder versionHolder;
	/**
	 * Version read before incrementing; used in the WHERE clause.
	 */
	private Long currentVersionValue;

	public UpdatePreparedStatementSetter(final String tenant, final String typeCode,
			final List<AttributeValueColumnHolder> attributesToPersist, final Attribute versionAttribute,
			final String dbPrimaryKey, final ValueMapper jdbcValueMapping, final DeploymentService deploymentService,
			final String delimiter)
	{
		super(tenant, typeCode, attributesToPersist, dbPrimaryKey, jdbcValueMapping, deploymentService, delimiter);
		this.versionAttribute = versionAttribute;
		// Runs in the constructor, so creating the setter changes the value inside the caller's
		// version holder.
		checkVersionValue(attributesToPersist);
	}

	private void checkVersionValue(final List<AttributeValueColumnHolder> attributesToPersist)
	{
		if (versionAttribute == null)
		{
			return;
		}
		for (final AttributeValueColumnHolder holder : attributesToPersist)
		{
			// Matched by attribute name; the first matching holder wins.
			if (holder.getAttributeName().equals(versionAttribute.getName()))
			{
				versionHolder = holder;
				break;
			}
		}
		if (versionHolder == null)
		{
			throw new IllegalArgumentException(//
					"Version attribute expected but not passed to the updateEntityRecord method. Type code: " + //
							getTypeCode() + ", attribute: " + versionAttribute.getName());
		}

		// Throws ClassCastException if the version value is not a Long.
		currentVersionValue = (Long) versionHolder.getAttributeValue();
		if (currentVersionValue == null)
		{
			throw new IllegalArgumentException(//
					"Version attribute expected but not passed to the updateEntityRecord method. Type code: " + //
							getTypeCode() + ", attribute: " + versionAttribute.getName());
		}
		// E.g. current version 3: the holder now carries 4 for SET, while 3 stays in
		// currentVersionValue for the WHERE clause.
		final Long nextVersionValue = currentVersionValue + 1;
		versionHolder.setAttributeValue(nextVersionValue);

	}

	@Override
	public String toString()
	{
		// Shows holders as they are after construction, so a version attribute appears with its
		// incremented value.
		final StringBuilder builder = new StringBuilder();
		for (final AttributeValueColumnHolder attrValColHolder : getAttributesToPersist())
		{

			final String attributeName = attrValColHolder.getAttributeName();
			final Object columnValue = attrValColHolder.getAttributeValue();
			builder.append(attributeName).append(" = ").append(columnValue).append("; ");
		}
		return builder.toString();
	}

	@Override
	public void setValues(final PreparedStatement ps) throws SQLException
	{
		final List<SqlColumn> values = updateStatement.getColumns();
		int i = 1;
		for (final SqlColumn column : values)
		{
			// Only the first element of each column's value is bound, blobs through SqlLobValue
			// and others via the mapper, with one parameter index per column.
			final Iterator<?> o = column.getValue() != null ? column.getValue().iterator() : Iterators.emptyIterator();
			final Object value = o.hasNext() ? o.next() : null;
			if (value instanceof SqlLobValue)
			{
				final SqlLobValue sqlLobValue = (SqlLobValue) value;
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
		final String sql = updateStatement.build();
		if (logger.isDebugEnabled())
		{
			logger.debug("Executing update statement: [{}]", sql);
		}
		return sql;
	}

	public void buildUpdateStatement()
	{
		this.updateStatement = new SqlStatementBuilder(delimiter).createUpdate(getDeploymentService().getTableName(getTypeCode()));
		for (final AttributeValueColumnHolder attribute : getAttributesToPersist())
		{
			updateStatement.addColumn(attribute.getDbColumnName(), attribute.getAttributeValue(),
					attribute.getDeclaredAttributeClass());
		}
		final SqlCondition condition = Statement.eq(getDeploymentService().getIdColumnName(getTypeCode()), getDbPrimaryKey(),
				String.class);
		if (versionHolder != null)
		{
			// With version 3 the row is updated only if its stored version is still 3; if another
			// update already moved it on, no row matches.
			condition.and(Statement.eq(versionHolder.getDbColumnName(), currentVersionValue, Long.class));
		}
		updateStatement.where(condition);
	}

}
