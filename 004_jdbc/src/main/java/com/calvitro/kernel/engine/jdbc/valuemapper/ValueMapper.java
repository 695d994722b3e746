package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts values to the corresponding java value.
 */
public interface ValueMapper
{
	/**
	 * Set given database column value on desired position with given attribute class.
	 * 
	 * @param <T>
	 *           generic type
	 * @param stmt
	 *           statement instance
	 * @param fieldIndex
	 *           n-th position
	 * @param attributeClass
	 *           attribute class
	 * @param columnValue
	 *           column value to set
	 * @throws IllegalArgumentException
	 *            when no converter was found
	 * @throws SQLException
	 *            when there was a problem
	 */
	<T> void setValue(PreparedStatement stmt, int fieldIndex, Class<T> attributeClass, T columnValue)
			throws IllegalArgumentException, SQLException;

	/**
	 * Returns a value for a desired index with given type.
	 * 
	 * @param <T>
	 *           generic type
	 * @param resultSet
	 *           result instace
	 * @param idx
	 *           desired index
	 * @param javaClass
	 *           attribute type
	 * @return converted value
	 * @throws IllegalArgumentException
	 *            when no converter was found
	 * @throws SQLException
	 *            when there were problems loading from result
	 */
	<T> T readValue(ResultSet resultSet, int idx, Class<T> javaClass) throws IllegalArgumentException, SQLException;

}
