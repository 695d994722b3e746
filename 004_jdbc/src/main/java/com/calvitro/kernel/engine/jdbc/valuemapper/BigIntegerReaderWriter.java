/*
 * Maps BigInteger attributes to NUMERIC columns by converting through BigDecimal on both read and
 * write, with SQL NULL mapped to and from Java null.
 */
package com.calvitro.kernel.engine.jdbc.valuemapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC-specific handling for {@link BigInteger} values. Counterpart to {@link BigDecimalReaderWriter}.
 */
public class BigIntegerReaderWriter implements ValueReaderWriter<BigInteger>
{

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#getValue(ResultSet, int)
	 */
	@Override
	public BigInteger getValue(final ResultSet resultSet, final int idx) throws SQLException
	{
		final BigDecimal number = resultSet.getBigDecimal(idx);
		// wasNull is checked before toBigInteger, so a NULL column never dereferences the null
		// BigDecimal. Any fraction is cut toward zero: for example, 12.7 reads as 12 and -12.7 as
		// -12.
		return resultSet.wasNull() ? null : number.toBigInteger();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ValueReaderWriter#setValue(PreparedStatement, int, Object)
	 */
	@Override
	public void setValue(final PreparedStatement stmt, final int fieldIndex, final BigInteger value) throws SQLException
	{
		if (value != null)
		{
			stmt.setBigDecimal(fieldIndex, new BigDecimal(value));
		}
		else
		{
			stmt.setNull(fieldIndex, Types.NUMERIC);
		}
	}
}
