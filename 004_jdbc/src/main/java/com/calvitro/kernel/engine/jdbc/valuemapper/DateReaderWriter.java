/*
 * Stores java.util.Date values in timestamp columns by converting through java.sql.Timestamp on
 * the epoch-millisecond value, in both directions.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * JDBC-specific handling for {@link Date} values.
 */
public class DateReaderWriter implements ValueReaderWriter<Date>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Date getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final Timestamp value = resultSet.getTimestamp(idx);
		// getTimestamp returns null for NULL, so no wasNull check is needed. Only whole
		// milliseconds survive: a stored fraction of .123456789 seconds reads back as .123.
		return value == null ? null : new Date(value.getTime());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Date value) throws SQLException
	{
		if (value != null)
		{
			stmt.setTimestamp(fieldIndex, new Timestamp(value.getTime()));
		}
		else
		{
			stmt.setNull(fieldIndex, Types.TIMESTAMP);
		}
	}
}
