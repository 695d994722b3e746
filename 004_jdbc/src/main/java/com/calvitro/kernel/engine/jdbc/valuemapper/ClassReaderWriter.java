/*
 * Persists Class values as their class name in a text column and resolves the name back with
 * Class.forName when reading.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-specific handling for {@link Class} values, stored by their class name.
 */
public class ClassReaderWriter implements ValueReaderWriter<Class<?>>
{
	private static final Logger LOG = LoggerFactory.getLogger(ClassReaderWriter.class);

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public Class<?> getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		try
		{
			final String value = resultSet.getString(idx);
			return value != null ? Class.forName(value) : null;
		}
		catch (final ClassNotFoundException e)
		{
			// A stored name with no loadable class is not treated as an error. It is logged as a
			// warning and read as null, so callers cannot tell it apart from a NULL column.
			LOG.warn("Error while resolving a class for value " + e.getMessage());
			return null;

		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final Class<?> value) throws SQLException
	{
		if (value == null)
		{
			stmt.setNull(fieldIndex, Types.VARCHAR);
		}
		else
		{
			// getName gives the binary name, e.g. java.util.Map$Entry for a nested class, which is
			// the form Class.forName accepts on the way back.
			stmt.setString(fieldIndex, value.getName());
		}
	}
}
