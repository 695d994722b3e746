/*
 * Immutable bundle identifying and holding one localized attribute value: the entity's primary
 * key, type code, attribute name and locale, plus the value in binary and string form. It holds
 * the same fields as LocalizedValuePreparedStatementSetter except the tenant.
 */
package com.calvitro.kernel.engine.jdbc.util;

import java.io.Serializable;
import java.util.Locale;

public class LocalizedValueParameters
{
	private final String dbPrimaryKey;
	private final String typeCode;
	private final String attributeName;
	private final Locale locale;
	/**
	 * Binary and string forms are kept side by side; the constructor does not check either for
	 * null.
	 */
	private final Serializable binaryValue;
	private final String stringValue;

	public LocalizedValueParameters(final String dbPrimaryKey, final String typeCode, final String attributeName, final Locale locale,
			final Serializable binaryValue, final String stringValue)
	{
		this.dbPrimaryKey = dbPrimaryKey;
		this.typeCode = typeCode;
		this.attributeName = attributeName;
		this.locale = locale;
		this.binaryValue = binaryValue;
		this.stringValue = stringValue;
	}

	public String getDbPrimaryKey()
	{
		return dbPrimaryKey;
	}

	public String getTypeCode()
	{
		return typeCode;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public Serializable getBinaryValue()
	{
		return binaryValue;
	}

	public String getStringValue()
	{
		return stringValue;
	}

}
