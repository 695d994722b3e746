package com.calvitro.kernel.engine.jdbc.schemaless;

import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.util.AttributeValueColumnHolder;
import com.calvitro.kernel.engine.jdbc.util.PropertyMapMarshaller;
import com.calvitro.kernel.engine.jdbc.util.UpdatePreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.SqlLobValue;

/**
 * Update setter that rewrites the schemaless_attrs blob along with the regular columns.
 */
class BlobUpdateSetter extends UpdatePreparedStatementSetter
{

	private final Map<String, Object> propertyMap;

	public BlobUpdateSetter(final String tenant, final String typeCode, final List<AttributeValueColumnHolder> attributesToPersist,
			final Attribute versionAttribute, final String dbPrimaryKey, final ValueMapper jdbcValueMapping,
			final DeploymentService deploymentService, final String delimiter, final Map<String, Object> propertyMap)
	{
		super(tenant, typeCode, attributesToPersist, versionAttribute, dbPrimaryKey, jdbcValueMapping, deploymentService, delimiter);
		this.propertyMap = propertyMap;
	}

	@Override
	public void buildUpdateStatement()
	{
		super.buildUpdateStatement();
		// A null or empty map leaves the blob column out of the UPDATE, so the stored blob is
		// kept. An empty map therefore cannot clear existing properties.
		if (this.propertyMap != null && !this.propertyMap.isEmpty())
		{
			try
			{
				final InputStream inputStream = PropertyMapMarshaller.getInstance().marshall(this.propertyMap);
				final SqlLobValue sqlLobValue = getSqlLobValue(inputStream);

				this.updateStatement.addColumn("schemaless_attrs", sqlLobValue);
			}
			catch (final Exception e)
			{
				// Keeps the original exception as the cause.
				throw new RuntimeException("Exception on building blob statement: " + e.getMessage(), e);
			}

		}
	}
}
