/*
 * Rebuilds collection attributes from a result set in which column 1 is the owner id and each row
 * carries one element. Consecutive rows with the same id are gathered into one list, and each
 * change of id passes the finished list to the EntityRecordCallback as a single-attribute
 * EntityRecord. The factory picks the element mapper from the attribute's element type. The caller
 * must call flush after the last row, because processRow only emits a group when a new id arrives.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row callback for quering attributes on COLLECTION_ITERATE mode
 *
 */
public class RowCallback4CollectionIterate implements RowCallbackHandler
{

	private final RowMapper<Serializable> rowMapper;

	/**
	 * Owner id of the group being collected; null until the first row, which is why the first row
	 * triggers no flush.
	 */
	private String currentId;

	private List<Object> collection;

	private final EntityRecordCallback entityRecordCallback;

	private final String typeCode;

	private final String tenantId;

	private final String attribute;

	/**
	 * Column holding the element value, right after the owner id in column 1.
	 */
	private final static int COLLECTION_COLUMN_WITH_RESULT = 2;

	public RowCallback4CollectionIterate(final String tenantId, final String typeCode,
			final String attribute, final RowMapper<Serializable> rowMapper, final EntityRecordCallback callback)
	{
		this.rowMapper = rowMapper;
		this.entityRecordCallback = callback;
		this.tenantId = tenantId;
		this.typeCode = typeCode;
		this.attribute = attribute;

	}

	/*
	 * For Collections with "any" elements, the row mapper is resolving "any" element on the query
	 */
	public static RowCallback4CollectionIterate createCollectionRowCallbackHandler(final Criteria criteria,
			final CollectionAttribute collectionAttribute, final EntityRecordCallback recordCallback,
			final ValueMapper jdbcValueMapping, final ValueTypeCreator valueTypeCreator)
	{
		RowMapper rowMapper;

		// get mapper according to the attribute's element type
		if (collectionAttribute.getElementType() instanceof ValueType)
		{
			final ValueType valueType = (ValueType) collectionAttribute.getElementType();
			rowMapper = new RowMapper4ValueTypeCollection(jdbcValueMapping, valueTypeCreator, valueType,
					1);
		}
		// "any" reference elements are read as HybrisId
		else if (collectionAttribute.isAnyReferenceCollection())
		{
			// Reads the element column as text and converts it with HybrisId.valueOf.
			rowMapper = new RowMapper4HybrisId(COLLECTION_COLUMN_WITH_RESULT);
		}
		else
		{
			rowMapper = new RowMapper<Serializable>()
			{
				@Override
				public Serializable mapRow(final ResultSet rs, final int row) throws SQLException
				{
					final Class<?> clazz = collectionAttribute.getElementClass();
					return (Serializable) jdbcValueMapping.readValue(rs, COLLECTION_COLUMN_WITH_RESULT, clazz);
				}
			};

		}

		return new RowCallback4CollectionIterate(criteria.getTenant(), criteria.getTypeCode(),
				collectionAttribute.getName(), rowMapper, recordCallback);
	}


	@Override
	public void processRow(final ResultSet rs) throws SQLException
	{
		// read id column
		final String id = rs.getString(1);

		// process collection data
		if (!id.equals(currentId))
		{
			if (currentId != null)
			{
				flush();
			}
			currentId = id;
			collection = new ArrayList<>();
		}
		// Rows are grouped correctly only when all rows of one owner are adjacent; an id that
		// reappears later starts a fresh list and produces a second record.
		collection.add(rowMapper.mapRow(rs, 1));
	}

	public void flush()
	{
		// An owner with no collected elements produces no callback.
		if (collection != null && !collection.isEmpty())
		{
			entityRecordCallback.processRecord(new EntityRecord(tenantId, typeCode, HybrisId.valueOf(currentId,
					typeCode, tenantId), Collections.singletonMap(attribute, collection)));
		}
	}

}
