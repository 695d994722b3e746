package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Defines methods for reading/writing values from/to database.
 * 
 * @param <JAVA>
 *           target type conversion
 */
public interface ValueReaderWriter<JAVA>
{
	/**
	 * Get cell value.
	 * 
	 * @param resultSet
	 *           result instance
	 * @param idx
	 *           desired index
	 * @return desired value
	 * @throws SQLException
	 *            throws when there was an problem with loading value
	 */
	JAVA getValue(ResultSet resultSet, int idx) throws SQLException;

	/**
	 * Set cell value.
	 * 
	 * @param stmt
	 *           statement isntance
	 * @param fieldIndex
	 *           desired position
	 * @param value
	 *           desired value
	 * @throws SQLException
	 *            thrown when there were problem when setting value
	 */
	void setValue(PreparedStatement stmt, int fieldIndex, JAVA value) throws SQLException;
}
