/*
 * Base class for loading, inserting and deleting one entity row over JDBC. loadEntityRecord
 * selects a row by its id with a column list from PreparedRead, and inserts and deletes are only
 * queued on a BatchCollector rather than run at once. Subclasses add their own select columns, a
 * row mapper, insert and update statement setters, and the update itself. getResultCheck lets a
 * queued write that touched no rows be turned into a StaleStateException, using one extra
 * existence query to tell a changed version from a missing row.
 */
package com.calvitro.kernel.engine.jdbc.impl;

import com.google.common.collect.ImmutableList;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.engine.jdbc.batch.BatchCollector;
import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.SqlStatementBuilder;
import com.calvitro.kernel.engine.jdbc.query.Statement;
import com.calvitro.kernel.engine.jdbc.rowmapper.EntityRowContainer;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4HybrisId;
import com.calvitro.kernel.engine.jdbc.util.AbstractPreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.SqlBuilder;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.StaleStateException;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public abstract class EntityPersistence
{
	protected final Logger log;

	protected final SqlStatementBuilder statementBuilder;

	protected final TenantContextService tenantContextService;
	protected final DdlGenerator ddlGenerator;
	protected final DeploymentService deploymentService;
	protected final JdbcTemplate jdbcTemplate;
	private final SqlBuilder sqlBuilder;
	private final ValueMapper jdbcValueMapping;

	protected EntityPersistence(final SqlBuilder sqlBuilder, final TenantContextService tenantContextService,
								final DdlGenerator ddlGenerator, final DeploymentService deploymentService,
								final JdbcTemplate jdbcTemplate, final ValueMapper jdbcValueMapping)
	{
		// The logger is keyed to this base class, not to the concrete subclass, so all subclasses
		// log under one category.
		log = LoggerFactory.getLogger(EntityPersistence.class);
		// This builder serves the delete and existence statements; the select in loadEntityRecord
		// goes through sqlBuilder instead.
		statementBuilder = new SqlStatementBuilder(ddlGenerator.getDelimiterToken());
		this.sqlBuilder = sqlBuilder;
		this.tenantContextService = tenantContextService;
		this.ddlGenerator = ddlGenerator;
		this.deploymentService = deploymentService;
		this.jdbcTemplate = jdbcTemplate;
		this.jdbcValueMapping = jdbcValueMapping;
	}

	/**
	 * As subclasses may add additional columns that need to be queried, these methods are the extension point
	 * to retrieve those columns and column values.
	 */
	protected abstract Iterator<? extends String> getSelectColumnNames();

	protected abstract Iterator<?> getSelectColumnValues();

	protected abstract RowMapper<EntityRowContainer> selectRowMapper(final String entityType, final Iterable<Attribute> attributes);

	public EntityRowContainer loadEntityRecord(final PreparedRead prep)
	{
		// The column list is the prepared attribute columns first, followed by any extra columns
		// from the subclass.
		final ImmutableList.Builder<String> selectColumnNames = new ImmutableList.Builder<String>().addAll(prep.getColumns());
		selectColumnNames.addAll(getSelectColumnNames());

		final ImmutableList.Builder<Object> selectColumnValues = new ImmutableList.Builder<Object>().addAll(prep.getAttributes());
		selectColumnValues.addAll(getSelectColumnValues());

		final String tableName = prep.getTableName();
		// The select is filtered on the id column that the deployment service reports for the id's
		// type code.
		final String sql = sqlBuilder.getSelect(tableName, deploymentService.getIdColumnName(prep.getId().getTypeCode()),
				selectColumnNames.build());

		// The id is bound as its string form, and the row mapper receives the prepared attributes
		// so it can turn columns back into values.
		final List<EntityRowContainer> list = jdbcTemplate.query(sql, selectRowMapper(prep.getId().getTypeCode(), prep.getAttributes()), prep.getId().toString());
		// Spring's uniqueResult gives null when no row matched and throws when the query returns
		// more than one distinct row.
		return DataAccessUtils.uniqueResult(list);
	}

	public abstract void updateEntityRecord(final PreparedWrite preparedWrite, final BatchCollector batchCollector);

	public void insertEntityRecord(final PreparedWrite preparedWrite, final HybrisId primaryKeyValue, final BatchCollector batchCollector)
	{
		// The subclass supplies both the SQL text and the parameter setter, and the statement is
		// only queued here; it runs when the collector flushes.
		final AbstractPreparedStatementSetter entityRowInsertPSS = getInsertPreparedStatementSetter(preparedWrite, primaryKeyValue);
		batchCollector.addUpdate(entityRowInsertPSS.getSqlStatementString(), entityRowInsertPSS);
	}

	public void deleteEntityRecord(final HybrisId id, final BatchCollector batchCollector)
	{
		// Builds "delete from <table> where <id column> = ?" for the id's type code and binds the
		// id string, queued like an insert.
		batchCollector.addUpdate(statementBuilder.createDelete(deploymentService.getTableName(id.getTypeCode()))
				.where(Statement.eq(deploymentService.getIdColumnName(id.getTypeCode()))).build(), id.toString());
	}

	/**
	 * The returned check is handed the affected row count of a queued write and reacts only when
	 * the count is 0.
	 */
	protected BatchCollector.ResultCheck getResultCheck(final PreparedWrite prepareWrite)
	{
		return new BatchCollector.ResultCheck()
		{
			@Override
			public void checkResult(final int result)
			{
				if (result == 0) // no row was affected
				{
					final EntityRecord record = prepareWrite.getRecord();
					// The extra query runs only on this failure path: if the row still exists, its
					// version must have changed; otherwise the row is gone.
					if (entityExists(prepareWrite))
					{
						throw new StaleStateException("Optimistic locking failure: Entity [" + record.getHybrisId() + "] version [" +
								prepareWrite.getEntityType().getVersionAttribute().getName() + "=" +
								record.getAttribute(prepareWrite.getEntityType().getVersionAttribute().getName()) +
								"] has changed");
					}
					else
					{
						throw new StaleStateException(
								"Entity : [" + record.getTypeCode() + "|" + prepareWrite.getRecord().getKey() + "] " +
										"does not exist in data storage");
					}
				}
			}
		};
	}

	/**
	 * Checks existence by selecting just the id column of the record's table where the id equals
	 * the record's id string, and reports true for any row returned.
	 */
	private boolean entityExists(final PreparedWrite preparedWrite)
	{
		final String idcol = deploymentService.getIdColumnName(preparedWrite.getRecord().getTypeCode());
		final String sql = statementBuilder.createSelect(preparedWrite.getTableName())
				.addColumn(idcol)
				.where(Statement.eq(idcol))
				.build();
		final List<HybrisId> list = jdbcTemplate.query(sql, new RowMapper4HybrisId(), preparedWrite.getRecord().getHybrisId().toString());
		return !list.isEmpty();
	}

	/**
	 * As subclasses may add additional columns that need to be inserted, these methods are the extension point for supplying those columns
	 * to be inserted
	 */
	protected abstract AbstractPreparedStatementSetter getInsertPreparedStatementSetter(PreparedWrite preparedWrite, HybrisId primaryKeyValue);

	/**
	 * As subclasses may add additional columns that need to be updated, these methods are the extension point for supplying those columns
	 * and their values to be updated
	 */
	protected abstract AbstractPreparedStatementSetter getUpdatePreparedStatementSetter(final PreparedWrite preparedWrite);

	public ValueMapper getJdbcValueMapping()
	{
		return jdbcValueMapping;
	}
}
