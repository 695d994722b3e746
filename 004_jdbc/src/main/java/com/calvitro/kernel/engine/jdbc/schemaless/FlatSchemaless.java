/*
 * Persists entities whose property map is stored as separate rows in a schemaless_attrs table: one
 * row per attribute name and, for localized values, one per locale. Regular attributes go through
 * the base class insert, update and delete. Each of these is extended here with batched statements
 * on schemaless_attrs, which the BatchCollector queues alongside them. An update first deletes the
 * rows for every property name in the record's map and then reinserts them. Loading reads the main
 * row when columns are requested, then merges the property rows, mapped by RowMapper4Property,
 * into the same container.
 */
package com.calvitro.kernel.engine.jdbc.schemaless;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.batch.BatchCollector;
import com.calvitro.kernel.engine.jdbc.ddl.DdlGenerator;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.PropertyDeploymentService;
import com.calvitro.kernel.engine.jdbc.impl.EntityPersistence;
import com.calvitro.kernel.engine.jdbc.impl.PreparedRead;
import com.calvitro.kernel.engine.jdbc.impl.PreparedWrite;
import com.calvitro.kernel.engine.jdbc.query.InsertStatement;
import com.calvitro.kernel.engine.jdbc.query.InvalidSqlException;
import com.calvitro.kernel.engine.jdbc.query.SelectStatement;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition;
import com.calvitro.kernel.engine.jdbc.query.Statement;
import com.calvitro.kernel.engine.jdbc.rowmapper.EntityRowContainer;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4Entity;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4Property;
import com.calvitro.kernel.engine.jdbc.util.AbstractPreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.InsertPreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.PropertyPreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.SqlBuilder;
import com.calvitro.kernel.engine.jdbc.util.UpdatePreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Persistence class for the flat schemaless table. Each row in the table, has by a primary key <code>hybrisId</code>, an
 * <code>attributeName</code> and an <code>loc_language</code> key describing the language.
 */
public class FlatSchemaless extends EntityPersistence
{

	public FlatSchemaless(final SqlBuilder sqlBuilder, final TenantContextService tenantContextService,
			final DdlGenerator ddlGenerator, final DeploymentService deploymentService, final JdbcTemplate jdbcTemplate,
			final ValueMapper jdbcValueMapping)
	{
		super(sqlBuilder, tenantContextService, ddlGenerator, deploymentService, jdbcTemplate, jdbcValueMapping);
	}

	@Override
	public void updateEntityRecord(final PreparedWrite prepareWrite, final BatchCollector batchCollector)
	{
		// update schemaless: last one wins, delete old entries and create new ones
		this.deleteSchemaless(prepareWrite, batchCollector);
		// Both steps queue work only when the record carries a PROPERTY map. Only names present in
		// the new map are deleted, so stored rows for names missing from the map remain. The
		// delete is queued before the insert.
		this.insertSchemaless(prepareWrite, prepareWrite.getRecord().getHybrisId(), batchCollector);

		// only change when any (none-propertymap) attributes are changed
		if (!prepareWrite.getAttributes().isEmpty())
		{
			final AbstractPreparedStatementSetter setter = this.getUpdatePreparedStatementSetter(prepareWrite);
			final BatchCollector.ResultCheck check = this.getResultCheck(prepareWrite);

			batchCollector.addUpdate(setter.getSqlStatementString(), check, setter);
		}
	}

	@Override
	public void deleteEntityRecord(final HybrisId id, final BatchCollector batchCollector)
	{
		// The base delete removes the main entity row; a second delete then removes every property
		// row stored under the same id.
		super.deleteEntityRecord(id, batchCollector);

		// The id placeholder is bound to id.toString(), the same string form used as the key when
		// property rows are inserted.
		batchCollector.addUpdate(
				this.statementBuilder.createDelete("schemaless_attrs").where(Statement.eq("hybrisId")).build(),
				id.toString());
	}

	@Override
	public void insertEntityRecord(final PreparedWrite preparedWrite, final HybrisId primaryKeyValue,
			final BatchCollector batchCollector)
	{
		// The main row is queued first, then the property rows under the same primary key.
		super.insertEntityRecord(preparedWrite, primaryKeyValue, batchCollector);
		this.insertSchemaless(preparedWrite, primaryKeyValue, batchCollector);
	}

	@Override
	protected AbstractPreparedStatementSetter getInsertPreparedStatementSetter(final PreparedWrite preparedWrite,
			final HybrisId primaryKeyValue)
	{
		// A plain insert setter: in this layout property values are not part of the main row.
		final InsertPreparedStatementSetter insertPreparedStatementSetter = new InsertPreparedStatementSetter(
				preparedWrite.getTenant(), primaryKeyValue.getTypeCode(), preparedWrite.getAttributes(),
				primaryKeyValue.toString(), this.getJdbcValueMapping(), this.deploymentService,
				this.ddlGenerator.getDelimiterToken());
		insertPreparedStatementSetter.buildInsertStatementSql();

		return insertPreparedStatementSetter;
	}

	private void insertSchemaless(final PreparedWrite prepareWrite, final HybrisId primaryKeyValue,
			final BatchCollector batchCollector)
	{
		// A record without a PROPERTY attribute produces no property rows; an empty map builds the
		// SQL but queues nothing.
		final Object propertyMapObject = prepareWrite.getRecord().getAttribute(PropertyAware.PROPERTY.name());

		if (propertyMapObject != null)
		{
			@SuppressWarnings("unchecked")
			final Map<String, Object> propertyMap = (Map<String, Object>) propertyMapObject;

			// The column list comes from PropertyDeploymentService.COLUMNS, the same list that
			// loadAttributes selects.
			final InsertStatement insert = this.statementBuilder.createInsert("schemaless_attrs");
			for (final String column : PropertyDeploymentService.COLUMNS)
			{
				insert.addColumn(column);
			}

			String insertSql;
			try
			{
				// If building fails, the message is logged at info level and no property rows are
				// queued, while the main insert or update still goes ahead.
				insertSql = insert.build();
			}
			catch (final InvalidSqlException e)
			{
				this.log.info("insertSchemaless {}", e.getMessage());
				return;
			}

			for (final Map.Entry<String, Object> attributeValueEntry : propertyMap.entrySet())
			{

				// A Map value marks a localized property, and each locale entry becomes its own
				// row, e.g. title mapped to {de: "Hallo", en: "Hello"} queues two inserts.
				if (attributeValueEntry.getValue() instanceof Map)
				{ // value is depending on language
					@SuppressWarnings("unchecked")
					final Map<Locale, Object> propertyValue = (Map<Locale, Object>) attributeValueEntry.getValue();

					for (final Map.Entry<Locale, Object> localeValueEntry : propertyValue.entrySet())
					{
						// The one SQL string is reused; each setter carries the key, attribute
						// name, locale and value for its own row.
						final PropertyPreparedStatementSetter preparedStatementSetter = new PropertyPreparedStatementSetter(
								primaryKeyValue, attributeValueEntry.getKey(), localeValueEntry.getKey(),
								localeValueEntry.getValue(), this.getJdbcValueMapping());
						batchCollector.addUpdate(insertSql, preparedStatementSetter);
					}
				}
				else
				{
					// Non-localized values are inserted with a null locale; when reading, rows
					// whose language column is null are put back as plain values.
					final PropertyPreparedStatementSetter preparedStatementSetter = new PropertyPreparedStatementSetter(
							primaryKeyValue, attributeValueEntry.getKey(), null, attributeValueEntry.getValue(),
							this.getJdbcValueMapping());
					batchCollector.addUpdate(insertSql, preparedStatementSetter);
				}
			}
		}
	}

	private void deleteSchemaless(final PreparedWrite prepareWrite, final BatchCollector batchCollector)
	{
		final Object propertyMapObject = prepareWrite.getRecord().getAttribute(PropertyAware.PROPERTY.name());

		if (propertyMapObject != null)
		{
			@SuppressWarnings("unchecked")
			final Map<String, Object> propertyMap = (Map<String, Object>) propertyMapObject;
			// Built once for all entries; each queued delete binds the record's id string and one
			// attribute name.
			final String sql = this.statementBuilder.createDelete("schemaless_attrs")
					.where(Statement.eq("hybrisId", prepareWrite.getRecord().getHybrisId().toString())
							.and(Statement.eq("attributeName")))
					.build();
			// One delete per map key, whether or not the value is localized, so all locale rows of
			// that name are removed.
			for (final Map.Entry<String, Object> attributeValueEntry : propertyMap.entrySet())
			{
				batchCollector.addUpdate(sql, prepareWrite.getRecord().getHybrisId().toString(),
						attributeValueEntry.getKey());
			}
		}
	}

	@Override
	protected AbstractPreparedStatementSetter getUpdatePreparedStatementSetter(final PreparedWrite prepareWrite)
	{
		// Only the regular, non-property attributes are updated here, together with the version
		// attribute.
		final UpdatePreparedStatementSetter updatePreparedStatementSetter = new UpdatePreparedStatementSetter(
				prepareWrite.getTenant(), prepareWrite.getEntityType().getTypeCode(), prepareWrite.getAttributes(),
				prepareWrite.getEntityType().getVersionAttribute(), prepareWrite.getRecord().getHybrisId().toString(),
				this.getJdbcValueMapping(), this.deploymentService, this.ddlGenerator.getDelimiterToken());

		updatePreparedStatementSetter.buildUpdateStatement();
		return updatePreparedStatementSetter;
	}

	@Override
	public Iterator<? extends String> getSelectColumnNames()
	{
		// No extra columns are added to the main select; property data is loaded separately by
		// loadAttributes.
		return Collections.emptyIterator();
	}

	@Override
	public Iterator<?> getSelectColumnValues()
	{
		return Collections.emptyIterator();
	}

	@Override
	public RowMapper<EntityRowContainer> selectRowMapper(final String typeCode, final Iterable<Attribute> attributes)
	{
		return new RowMapper4Entity(typeCode, this.tenantContextService.getCurrentTenant(), this.deploymentService,
				this.getJdbcValueMapping(), attributes, null);
	}

	@Override
	public EntityRowContainer loadEntityRecord(final PreparedRead prep)
	{
		final EntityRowContainer entity;

		// When no regular columns are requested, the main table is not queried and an empty
		// container with the type code and current tenant is used instead.
		if (prep.getColumns().isEmpty())
		{
			entity = new EntityRowContainer(prep.getId().getTypeCode(), this.tenantContextService.getCurrentTenant());
		}
		else
		{
			entity = super.loadEntityRecord(prep);
		}

		// A null from the base load skips the property query and is returned as is.
		if (entity != null)
		{
			// The property map lands under the PROPERTY key of the entity's attribute map,
			// replacing any entry already there.
			entity.getAttributeMap().putAll(this.loadAttributes(prep));
		}

		return entity;
	}

	private Map<? extends String, ?> loadAttributes(final PreparedRead prep)
	{
		// A scratch container with no type code or tenant; only its attribute map is used.
		final EntityRowContainer row = new EntityRowContainer(null, null);

		// The query runs when specific property names are requested, when there is no
		// attribute-name filter at all, or when PROPERTY is among the requested names; otherwise
		// an empty map is returned.
		if (!prep.getSchemalessAttributes().isEmpty() || prep.getAttributeNames() == null
				|| prep.getAttributeNames().contains(PropertyAware.PROPERTY.name()))
		{
			// The id is compared as a String; languages and attribute names, when given, narrow
			// the condition further.
			final SqlCondition where = Statement.eq("hybrisId", prep.getId().toString(), String.class);

			// For example, languages de and en add a loc_language IN condition with those two
			// values.
			if (!CollectionUtils.isEmpty(prep.getLanguages()))
			{
				where.and(Statement.in("loc_language", new ArrayList(prep.getLanguages())));
			}

			if (!CollectionUtils.isEmpty(prep.getSchemalessAttributes()))
			{
				where.and(Statement.in("attributeName", new ArrayList(prep.getSchemalessAttributes())));
			}
			final SelectStatement select = this.statementBuilder.createSelect("schemaless_attrs").where(where);

			for (final String colname : PropertyDeploymentService.COLUMNS)
			{
				select.addColumn(colname);
			}

			// RowMapper4Property accumulates every result row into the scratch container; the list
			// returned by query is not used.
			this.jdbcTemplate.query(select.build(), select.getValues().toArray(), new RowMapper4Property(row));
		}

		return row.getAttributeMap();
	}
}
