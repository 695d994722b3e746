/*
 * Maps one result-set row to an entity row and adds the property map stored in the
 * schemaless_attrs blob column. The inherited mapper fills the row first. The blob is then read as
 * a binary stream and unmarshalled by PropertyMapMarshaller. The map is put under the PROPERTY key
 * only when it has entries.
 */
package com.calvitro.kernel.engine.jdbc.schemaless;

import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.rowmapper.EntityRowContainer;
import com.calvitro.kernel.engine.jdbc.rowmapper.RowMapper4Entity;
import com.calvitro.kernel.engine.jdbc.util.PropertyMapMarshaller;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.support.lob.DefaultLobHandler;

public class RowMapper4BlobProperty extends RowMapper4Entity
{

	public RowMapper4BlobProperty(String typeCode, String tenant, DeploymentService deploymentService,
			ValueMapper jdbcValueMapping, Iterable<Attribute> attributes)
	{
		super(typeCode, tenant, deploymentService, jdbcValueMapping, attributes, null);
	}

	@Override
	public EntityRowContainer mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		EntityRowContainer row = super.mapRow(rs, rowNum);
		Map<String, Object> selectedProperties = PropertyMapMarshaller.getInstance().unmarshall(
				new DefaultLobHandler().getBlobAsBinaryStream(rs, rs.findColumn("schemaless_attrs")));

		// A null blob stream or an I/O failure while reading unmarshalls to an empty map, so such
		// rows get no PROPERTY entry at all.
		if (!selectedProperties.isEmpty())
		{
			row.put(PropertyAware.PROPERTY.name(), selectedProperties);
		}
		return row;
	}

}
