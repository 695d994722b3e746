/*
 * Binds the seven parameters of a statement that writes one entity property. The order is the id
 * as text, the attribute name, the locale's language, country and variant, then the value in
 * binary and string form. The constructor splits the value once, and setValues binds these fixed
 * positions.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;

import org.springframework.jdbc.core.PreparedStatementSetter;

public class PropertyPreparedStatementSetter implements PreparedStatementSetter
{
	private final ValueMapper valueMapper;
	private final String hybrisId;
	private final String attributeName;
	private final Locale locale;
	private final Serializable binaryValue;
	private final String stringValue;

	public PropertyPreparedStatementSetter(final HybrisId hybrisId, final String attributeName, final Locale locale,
			final Object value, final ValueMapper valueMapper)
	{
		super();
		this.valueMapper = valueMapper;
		this.hybrisId = hybrisId.toString();
		this.attributeName = attributeName;
		this.locale = locale;

		// A String value is stored only as text. Any other non-null value is kept as binary and
		// also as its String.valueOf text, e.g. Integer 5 gives binary 5 and string "5". A value
		// that is not Serializable fails here with ClassCastException.
		this.binaryValue = value != null && !(value instanceof String) ? (Serializable) value : null;
		this.stringValue = value != null ? String.valueOf(value) : null;
	}

	/**
	 * Set values for prepare statement.
	 *
	 * @param prepStmt
	 *           preaparedstatement
	 * @throws SQLException
	 *            DB exception
	 */
	@Override
	public void setValues(final PreparedStatement prepStmt) throws SQLException
	{

		valueMapper.setValue(prepStmt, 1, String.class, hybrisId);
		valueMapper.setValue(prepStmt, 2, String.class, attributeName);
		// A null locale binds null for all three locale parts.
		valueMapper.setValue(prepStmt, 3, String.class, locale != null ? locale.getLanguage() : null);
		valueMapper.setValue(prepStmt, 4, String.class, locale != null ? locale.getCountry() : null);
		valueMapper.setValue(prepStmt, 5, String.class, locale != null ? locale.getVariant() : null);
		valueMapper.setValue(prepStmt, 6, Serializable.class, binaryValue);
		valueMapper.setValue(prepStmt, 7, String.class, stringValue);

	}

}
