/*
 * Persists an entity's property map as a single serialized blob in a schemaless_attrs column of
 * the entity's own row. Inserts and updates go through BlobInsertSetter and BlobUpdateSetter. Each
 * takes the map from the record's PROPERTY attribute and adds it to the ordinary insert or update
 * statement. Reads ask for the blob column through the select-column hooks and map each row with
 * RowMapper4BlobProperty.
 */
package com.calvitro.kernel.engine.jdbc.schemaless;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.batch.BatchCollector;
import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.impl.EntityPersistence;
import com.calvitro.kernel.engine.jdbc.impl.PreparedWrite;
import com.calvitro.kernel.engine.jdbc.rowmapper.EntityRowContainer;
import com.calvitro.kernel.engine.jdbc.util.AbstractPreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.SqlBuilder;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class BlobSchemaless extends EntityPersistence
{
	public BlobSchemaless(final SqlBuilder sqlBuilder, final TenantContextService tenantContextService,
			final DdlGenerator ddlGenerator, final DeploymentService deploymentService, final JdbcTemplate jdbcTemplate,
			final ValueMapper jdbcValueMapping)
	{
		super(sqlBuilder, tenantContextService, ddlGenerator, deploymentService, jdbcTemplate, jdbcValueMapping);
	}


	@Override
	public void updateEntityRecord(final PreparedWrite prepareWrite, final BatchCollector batchCollector)
	{
		// An update is always queued, even when no regular attribute changed, because the property
		// blob is written by the same UPDATE.
		final AbstractPreparedStatementSetter setter = this.getUpdatePreparedStatementSetter(prepareWrite);

		batchCollector.addUpdate(setter.getSqlStatementString(), this.getResultCheck(prepareWrite), setter);
	}


	@Override
	protected AbstractPreparedStatementSetter getInsertPreparedStatementSetter(final PreparedWrite preparedWrite,
			final HybrisId primaryKeyValue)
	{
		// May be null when the record has no properties; it is passed to the setter as is.
		final Object propertyMapObject = preparedWrite.getRecord().getAttribute(PropertyAware.PROPERTY.name());
		@SuppressWarnings("unchecked")
		final Map<String, Object> propertyMap = (Map<String, Object>) propertyMapObject;

		// The row is identified by the primary key's type code and string form; the delimiter
		// token comes from the DDL generator.
		final BlobInsertSetter setter = new BlobInsertSetter(preparedWrite.getTenant(), primaryKeyValue.getTypeCode(),
				preparedWrite.getAttributes(), primaryKeyValue.toString(), this.getJdbcValueMapping(), this.deploymentService,
				this.ddlGenerator.getDelimiterToken(), propertyMap);

		// The SQL is built before returning, so the statement string, including the blob column,
		// exists when the batch asks for it.
		setter.buildInsertStatementSql();
		return setter;
	}


	@Override
	protected AbstractPreparedStatementSetter getUpdatePreparedStatementSetter(final PreparedWrite prepareWrite)
	{
		final Object propertyMapObject = prepareWrite.getRecord().getAttribute(PropertyAware.PROPERTY.name());
		@SuppressWarnings("unchecked")
		final Map<String, Object> propertyMap = (Map<String, Object>) propertyMapObject;

		// Unlike insert, the type code comes from the entity type and the key from the stored
		// record, and the version attribute is passed along.
		final BlobUpdateSetter setter = new BlobUpdateSetter(prepareWrite.getTenant(), prepareWrite.getEntityType().getTypeCode(),
				prepareWrite.getAttributes(), prepareWrite.getEntityType().getVersionAttribute(),
				prepareWrite.getRecord().getHybrisId().toString(), this.getJdbcValueMapping(), this.deploymentService,
				this.ddlGenerator.getDelimiterToken(), propertyMap);

		// Built here, so the getSqlStatementString call in updateEntityRecord returns the complete
		// update.
		setter.buildUpdateStatement();
		return setter;
	}

	@Override
	public Iterator<? extends String> getSelectColumnNames()
	{
		// The single extra select column is the blob that holds the serialized property map.
		return Arrays.asList("schemaless_attrs").iterator();
	}

	@Override
	public Iterator<?> getSelectColumnValues()
	{
		// Supplies Boolean.TRUE as the one value matching the one column name above.
		return Arrays.asList(Boolean.TRUE).iterator();
	}

	@Override
	public RowMapper<EntityRowContainer> selectRowMapper(final String typeCode, final Iterable<Attribute> attributes)
	{
		// The tenant is taken from the current tenant context when the mapper is created, not when
		// rows are read.
		return new RowMapper4BlobProperty(typeCode, this.tenantContextService.getCurrentTenant(), this.deploymentService,
				this.getJdbcValueMapping(), attributes);
	}

}
