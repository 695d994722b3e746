package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link Character} values.
 */
public class CharacterReaderWriter implements ValueReaderWriter<Character>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Character getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final byte value = resultSet.getByte(idx);
		// getByte returns 0 for SQL NULL. wasNull tells NULL apart from a stored zero byte.
		return resultSet.wasNull() ? null : Character.valueOf((char) value);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Character value) throws SQLException
	{
		if (value != null)
		{
			// Only the low 8 bits of the char are written. For example, 'A' (65) is stored as the
			// byte 65.
			stmt.setByte(fieldIndex, (byte) value.charValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.VARCHAR);
		}
	}

}
