package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Double} values. Counterpart for {@link NumberReaderWriter}.
 */
public class DoubleReaderWriter implements ValueReaderWriter<Double>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Double getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final double value = resultSet.getDouble(idx);
		// getDouble returns 0.0 for SQL NULL. wasNull must follow it directly to tell NULL apart
		// from a stored zero.
		return resultSet.wasNull() ? null : Double.valueOf(value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Double value) throws SQLException
	{
		if (value != null)
		{
			// Same encoding as NumberReaderWriter, so a column written by either can be read by
			// the other.
			stmt.setDouble(fieldIndex, value.doubleValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
