package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Short} values.
 */
public class ShortReaderWriter implements ValueReaderWriter<Short>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Short getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final short value = resultSet.getShort(idx);
		// getShort returns 0 for SQL NULL. wasNull must follow it directly to tell NULL apart from
		// a stored 0.
		return resultSet.wasNull() ? null : Short.valueOf(value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Short value) throws SQLException
	{
		if (value != null)
		{
			stmt.setShort(fieldIndex, value.shortValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
