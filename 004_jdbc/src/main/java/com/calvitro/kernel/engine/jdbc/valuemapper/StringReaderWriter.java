/*
 * Binds and reads String values with setString and getString, and binds a null value as NULL of
 * type VARCHAR.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link String} values.
 */
public class StringReaderWriter implements ValueReaderWriter<String>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public String getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		// getString already returns null for a NULL column, so no wasNull check is needed here.
		return resultSet.getString(idx);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final String value) throws SQLException
	{
		if (value != null)
		{
			stmt.setString(fieldIndex, value);
		}
		else
		{
			stmt.setNull(fieldIndex, Types.VARCHAR);
		}
	}
}
