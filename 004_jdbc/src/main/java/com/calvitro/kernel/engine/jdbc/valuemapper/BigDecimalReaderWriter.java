package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link BigDecimal Big Decimal} values. Counterpart to {@link BigIntegerReaderWriter}.
 */
public class BigDecimalReaderWriter implements ValueReaderWriter<BigDecimal>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public BigDecimal getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		// getBigDecimal already returns null for SQL NULL, so no wasNull check is needed here.
		return resultSet.getBigDecimal(idx);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final BigDecimal value) throws SQLException
	{
		if (value != null)
		{
			stmt.setBigDecimal(fieldIndex, value);
		}
		else
		{
			// Null is bound as NUMERIC, the same SQL type the other numeric writers use.
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
