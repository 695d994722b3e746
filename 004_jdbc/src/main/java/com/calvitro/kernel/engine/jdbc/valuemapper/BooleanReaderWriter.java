/*
 * Stores Boolean values as integers in a numeric column: 1 for true, 0 for false, and SQL NULL for
 * null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Boolean} values.
 */
public class BooleanReaderWriter implements ValueReaderWriter<Boolean>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Boolean getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final int integer = resultSet.getInt(idx);
		// Only a stored 1 reads as true. Any other number, such as 0, 2 or -1, reads as false.
		// wasNull separates NULL from a stored 0, since getInt reports both as 0.
		return resultSet.wasNull() ? null : Boolean.valueOf(integer == 1);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Boolean value) throws SQLException
	{
		if (value != null)
		{
			stmt.setInt(fieldIndex, value.booleanValue() ? 1 : 0);
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
