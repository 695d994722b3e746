/*
 * Reads and writes Long values through the driver's long accessors, mapping SQL NULL to and from
 * Java null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Long} values.
 */
public class LongReaderWriter implements ValueReaderWriter<Long>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Long getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final long value = resultSet.getLong(idx);
		// getLong gives 0 for a NULL column, so wasNull, checked right after the read, tells NULL
		// apart from a stored 0.
		return resultSet.wasNull() ? null : Long.valueOf(value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Long value) throws SQLException
	{
		if (value != null)
		{
			stmt.setLong(fieldIndex, value.longValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
