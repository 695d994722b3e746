/*
 * Reads and writes Byte values through the driver's byte accessors, mapping SQL NULL to and from
 * Java null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Byte} values.
 */
public class ByteReaderWriter implements ValueReaderWriter<Byte>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Byte getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final byte value = resultSet.getByte(idx);
		// getByte yields 0 for a NULL column. Asking wasNull right after the read tells NULL apart
		// from a stored 0.
		return resultSet.wasNull() ? null : Byte.valueOf(value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Byte value) throws SQLException
	{
		if (value != null)
		{
			stmt.setByte(fieldIndex, value.byteValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
