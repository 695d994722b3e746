/*
 * Reads and writes Float values through the driver's float accessors, with SQL NULL mapped to and
 * from Java null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Float} values.
 */
public class FloatReaderWriter implements ValueReaderWriter<Float>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Float getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final float value = resultSet.getFloat(idx);
		// getFloat yields 0 for a NULL column, so wasNull must follow the read directly to tell
		// NULL apart from a stored 0.0.
		return resultSet.wasNull() ? null : Float.valueOf(value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Float value) throws SQLException
	{
		if (value != null)
		{
			stmt.setFloat(fieldIndex, value.floatValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
