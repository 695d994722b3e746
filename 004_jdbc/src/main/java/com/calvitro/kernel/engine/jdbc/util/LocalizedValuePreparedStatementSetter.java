/*
 * Binds the nine parameters of a statement that writes one localized attribute value. The order is
 * primary key, type code, tenant, attribute name, the locale split into language, country and
 * variant, then the binary and string forms of the value. getParamTable fixes that order, and both
 * setValues and toString read from it, so the SQL placeholders must follow the same order.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import org.springframework.jdbc.core.PreparedStatementSetter;

public class LocalizedValuePreparedStatementSetter implements PreparedStatementSetter
{
	private final String dbPrimaryKey;
	private final String typeCode;
	private final String tenant;
	private final String attributeName;
	private final Locale locale;
	private final Serializable binaryValue;
	private final String stringValue;
	private final ValueMapper jdbcValueMapping;

	public LocalizedValuePreparedStatementSetter(final String dbPrimaryKey, final String typeCode, final String tenant,
			final String attributeName, final Locale locale, final Serializable binaryValue, final String stringValue,
			final ValueMapper jdbcValueMapping)
	{
		super();
		this.dbPrimaryKey = dbPrimaryKey;
		this.typeCode = typeCode;
		this.tenant = tenant;
		this.attributeName = attributeName;
		this.locale = locale;
		this.binaryValue = binaryValue;
		this.stringValue = stringValue;
		this.jdbcValueMapping = jdbcValueMapping;
	}

	@Override
	public void setValues(final PreparedStatement ps) throws SQLException
	{
		final Object[] params = getParamTable();

		// Each entry is cast to the type the mapper is asked to bind; positions 1 to 7 and 9 are
		// strings and 8 is the serializable value.
		jdbcValueMapping.setValue(ps, 1, String.class, (String) params[0]);
		jdbcValueMapping.setValue(ps, 2, String.class, (String) params[1]);
		jdbcValueMapping.setValue(ps, 3, String.class, (String) params[2]);
		jdbcValueMapping.setValue(ps, 4, String.class, (String) params[3]);
		jdbcValueMapping.setValue(ps, 5, String.class, (String) params[4]);
		jdbcValueMapping.setValue(ps, 6, String.class, (String) params[5]);
		jdbcValueMapping.setValue(ps, 7, String.class, (String) params[6]);
		jdbcValueMapping.setValue(ps, 8, Serializable.class, (Serializable) params[7]);
		jdbcValueMapping.setValue(ps, 9, String.class, (String) params[8]);
	}

	private Object[] getParamTable()
	{
		// Locale must be non-null, or both setValues and toString throw NullPointerException; e.g.
		// Locale en_US gives "en", "US", "".
		return new Object[]
		{ dbPrimaryKey, typeCode, tenant, attributeName, locale.getLanguage(), locale.getCountry(), locale.getVariant(), binaryValue,
				stringValue };
	}

	@Override
	public String toString()
	{
		return Arrays.deepToString(getParamTable());
	}
}
