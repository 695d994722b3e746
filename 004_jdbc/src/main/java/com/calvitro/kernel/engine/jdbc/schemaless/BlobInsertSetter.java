/*
 * Extends the standard insert setter so that the entity's property map is serialized by
 * PropertyMapMarshaller. The result is written as a LOB into the schemaless_attrs column of the
 * same INSERT statement, so the properties travel with the entity row.
 */
package com.calvitro.kernel.engine.jdbc.schemaless;

import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.util.AttributeValueColumnHolder;
import com.calvitro.kernel.engine.jdbc.util.InsertPreparedStatementSetter;
import com.calvitro.kernel.engine.jdbc.util.PropertyMapMarshaller;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.SqlLobValue;

public class BlobInsertSetter extends InsertPreparedStatementSetter
{
	private static final String QUESTION_MARK = "?";
	private static final String COMMA = ",";

	/**
	 * The map to serialize; no null or empty check is made here, unlike in BlobUpdateSetter.
	 */
	private final Map<String, Object> propertyMap;


	public BlobInsertSetter(final String tenant, final String typeCode, final List<AttributeValueColumnHolder> attributesToPersist,
			final String dbPrimaryKey, final ValueMapper jdbcValueMapping, final DeploymentService deploymentService,
			final String delimiter, final Map<String, Object> propertyMap)
	{
		super(tenant, typeCode, attributesToPersist, dbPrimaryKey, jdbcValueMapping, deploymentService, delimiter);
		this.propertyMap = propertyMap;
	}

	@Override
	public void buildInsertStatementSql()
	{
		// The base insert is built first, so the blob column is appended after the regular
		// attribute columns.
		super.buildInsertStatementSql();
		try
		{
			final InputStream inputStream = PropertyMapMarshaller.getInstance().marshall(this.propertyMap);
			final SqlLobValue sqlLobValue = getSqlLobValue(inputStream);
			this.insertStatement.addColumn("schemaless_attrs", sqlLobValue);
		}
		catch (final Exception e)
		{
			// Any marshalling or LOB failure becomes an unchecked exception that carries the
			// original exception's string form.
			throw new RuntimeException("Exception caught: " + e);
		}

	}
}
