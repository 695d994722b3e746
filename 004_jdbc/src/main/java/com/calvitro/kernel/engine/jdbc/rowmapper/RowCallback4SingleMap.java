/*
 * Reads each row as one map entry and collects all entries in a single result map. Column
 * positions come from the readers: the key reader's column types are read first, then the value
 * reader's, starting after the offset. Each reader then builds its object from its column array.
 * Subclasses swap the result map through setResult to collect several maps.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Collects the map entries of the returned rows into a single map. Assumes each row is one entry.
 *
 */
public class RowCallback4SingleMap implements RowCallbackHandler
{

	private Map<Serializable, Serializable> result;

	private final MapRowReader keyReader;

	private final MapRowReader valueReader;

	// offset that the map starts at
	private final int offset;

	private final ValueMapper jdbcValueMapper;

	public RowCallback4SingleMap(final ValueMapper jdbcValueMapper, final MapRowReader keyReader,
			final MapRowReader valueReader, final int offset)
	{
		this.keyReader = keyReader;
		this.valueReader = valueReader;
		this.jdbcValueMapper = jdbcValueMapper;
		this.offset = offset;
		this.result = new HashMap<>();
	}

	public RowCallback4SingleMap(final ValueMapper jdbcValueMapper, final MapRowReader keyReader,
			final MapRowReader valueReader)
	{
		this(jdbcValueMapper, keyReader, valueReader, 0);
	}

	@Override
	public void processRow(final ResultSet rs) throws SQLException
	{
		extractData(rs);
	}

	public void extractData(final ResultSet rs) throws SQLException, DataAccessException
	{
		// holder for the key columns
		final Serializable[] keyElements = new Serializable[keyReader.getColumnTypes().size()];
		// holder for the value columns
		final Serializable[] valueElements = new Serializable[valueReader.getColumnTypes().size()];

		int i = 0;
		for (final Class<?> keyElementClass : keyReader.getColumnTypes())
		{
			// HybrisId columns are read as text and converted; every other type goes through the
			// value mapper.
			keyElements[i] = keyElementClass.equals(HybrisId.class) ? HybrisId.valueOf(rs.getString(offset + i + 1))
					: (Serializable) jdbcValueMapper.readValue(rs, offset + i + 1, keyElementClass);

			i++;
		}

		int j = 0;
		for (final Class<?> valueElementClass : valueReader.getColumnTypes())
		{
			valueElements[j] = valueElementClass.equals(HybrisId.class) ? HybrisId.valueOf(rs.getString(offset + i + j
					+ 1)) : (Serializable) jdbcValueMapper.readValue(rs, offset + i + j + 1, valueElementClass);

			j++;
		}

		// construct key element
		final Serializable mapKey = keyReader.constructObject(keyElements);

		// construct value element
		final Serializable mapValue = valueReader.constructObject(valueElements);

		// add element to map instance
		getResult().put(mapKey, mapValue);
	}

	public Map<Serializable, Serializable> getResult()
	{
		return result;
	}

	protected void setResult(final Map result)
	{
		this.result = result;
	}


}
