/*
 * Reads and writes Integer values through the driver's int accessors, with SQL NULL mapped to and
 * from Java null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Integer} values.
 */
public class IntegerReaderWriter implements ValueReaderWriter<Integer>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Integer getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final int value = resultSet.getInt(idx);
		// getInt reports a NULL column as 0, so wasNull is asked immediately afterwards to return
		// null instead of a false 0.
		return resultSet.wasNull() ? null : Integer.valueOf(value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Integer value) throws SQLException
	{
		if (value != null)
		{
			stmt.setInt(fieldIndex, value.intValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
