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
		final int value = resultSet.getInt(idx);
		// getInt returns 0 for SQL NULL. wasNull tells NULL apart from a stored zero.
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
			// The char is written as its code. For example, 'A' is stored as 65 and U+00E9 as 233.
			stmt.setInt(fieldIndex, value.charValue());
		}
		else
		{
			stmt.setNull(fieldIndex, Types.VARCHAR);
		}
	}

}
