/*
 * Handles values declared only as Number by passing them through double in both directions, with
 * SQL NULL mapped to and from Java null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Number} values.
 */
public class NumberReaderWriter implements ValueReaderWriter<Number>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Number getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final double number = resultSet.getDouble(idx);
		// A read returns a Double whatever subtype was written: a Long 5 comes back as 5.0. On
		// write, the Long 9007199254740993 binds as the double 9007199254740992.
		return resultSet.wasNull() ? null : Double.valueOf(number);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Number value) throws SQLException
	{
		if (value != null)
		{
			stmt.setDouble(fieldIndex, value.doubleValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
