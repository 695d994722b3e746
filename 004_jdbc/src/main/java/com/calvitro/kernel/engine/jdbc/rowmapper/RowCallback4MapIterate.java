/*
 * Rebuilds map attributes for many owners from one result set, reusing RowCallback4SingleMap's
 * per-row entry reading with offset 1 because column 1 holds the owner id. Rows are expected to be
 * grouped by owner id. Each new id hands the finished map to the EntityRecordCallback as a
 * single-attribute EntityRecord and installs a fresh map through setResult. The caller must call
 * flush after the last row to emit the final owner's map.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;

/**
 * Row callback for Map attributes for iterate
 *
 */
public class RowCallback4MapIterate extends RowCallback4SingleMap
{

	private final EntityRecordCallback entityRecordCallback;

	private final String typeCode;

	private final String tenantId;

	private final String attribute;

	/**
	 * Owner id of the map currently being filled; stays null until the first row.
	 */
	private String currentId;

	public RowCallback4MapIterate(final String tenantId, final String typeCode, final String attribute,
			final ValueMapper jdbcValueMapper, final MapRowReader keyReader, final MapRowReader valueReader,
			final EntityRecordCallback callback)
	{
		super(jdbcValueMapper, keyReader, valueReader, 1);
		this.entityRecordCallback = callback;
		this.tenantId = tenantId;
		this.typeCode = typeCode;
		this.attribute = attribute;

	}

	/*
	 * For Map with "any" type value element, the row mapper is resolving "any" element in the query.
	 */
	public static RowCallback4MapIterate createMapCallback4Iterate(final Criteria criteria,
			final MapAttribute mapAttribute, final EntityRecordCallback callback,
			final ValueTypeCreator valueTypeCreator, final ValueMapper jdbcValueMapping)
	{
		final AbstractTypeSystemType typeOfMapKey = mapAttribute.getKeyReference();
		final AbstractTypeSystemType typeOfMapValue = mapAttribute.getValueReference();
		final Class<?> keyClass = typeOfMapKey.getBackingClazz();
		final Class<?> valueClass = typeOfMapValue.getBackingClazz();

		// Setup readers for the map key and value
		MapRowReader keyReader;
		// Value-type keys span several columns and are rebuilt by ValueTypeMapRowReader; other
		// keys use SingleValueMapRowReader with the backing class.
		if (typeOfMapKey instanceof ValueType)
		{
			keyReader = new ValueTypeMapRowReader(valueTypeCreator, (ValueType) typeOfMapKey);
		}
		else
		{
			keyReader = new SingleValueMapRowReader(keyClass);
		}

		MapRowReader valueReader;
		// Same choice as for the key, so the value columns follow the key columns with whatever
		// width the chosen reader reports.
		if (typeOfMapValue instanceof ValueType)
		{
			valueReader = new ValueTypeMapRowReader(valueTypeCreator, (ValueType) typeOfMapValue);
		}
		else
		{
			valueReader = new SingleValueMapRowReader(valueClass);
		}

		return new RowCallback4MapIterate(criteria.getTenant(), criteria.getTypeCode(),
				mapAttribute.getName(), jdbcValueMapping, keyReader, valueReader, callback);
	}

	@Override
	public void processRow(final ResultSet rs) throws SQLException
	{
		final String id = rs.getString(1);
		// call back on every map finished(triggered by id change)
		if (!id.equals(currentId))
		{
			if (currentId != null)
			{
				flush();
			}
			currentId = id;
			// Replaces the inherited map rather than clearing it, because the previous map was
			// handed to the callback through Collections.singletonMap, which keeps a reference to
			// it.
			setResult(new HashMap());
		}
		extractData(rs);
	}

	public void flush()
	{
		// Entries gathered since the last id change are only emitted when there is at least one.
		if (getResult() != null && !getResult().isEmpty())
		{
			// call back
			entityRecordCallback.processRecord(new EntityRecord(tenantId, typeCode, HybrisId.valueOf(currentId,
					typeCode, tenantId), Collections.singletonMap(attribute, getResult())));
		}
	}


}
