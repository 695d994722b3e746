/*
 * Merges localized-value rows into one shared EntityRowContainer, adding one locale entry per row,
 * and returns that same container for every row.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.engine.jdbc.valuemapper.BlobReaderWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper implementation for localized attributes
 */
public class RowMapper4LocalizedType implements RowMapper<EntityRowContainer>
{

	private final EntityRowContainer entityRowContainer;

	public RowMapper4LocalizedType(final EntityRowContainer container)
	{
		this.entityRowContainer = container;
	}

	@Override
	public EntityRowContainer mapRow(final ResultSet rs, final int rowNum) throws SQLException
	{
		// Fixed layout: column 4 names the attribute, columns 5 to 7 give language, country and
		// variant, column 8 holds the binary value and column 9 the string value.
		final java.lang.String attributeName = rs.getString(4); //qualifier

		final java.lang.String language = rs.getString(5); //iso language
		final java.lang.String country = rs.getString(6); //iso country
		final java.lang.String variant = rs.getString(7); //iso variant

		final BlobReaderWriter bvw = new BlobReaderWriter();
		final Object binaryValue = bvw.getValue(rs, 8);

		final java.lang.String stringValue = rs.getString(9);

		// The per-attribute locale map is created on the first row for that attribute and then
		// reused, so rows for the same attribute build up one map.
		Map<Locale, Object> localizedAttribute = (Map) entityRowContainer.get(attributeName);
		if (localizedAttribute == null)
		{
			localizedAttribute = new HashMap<>();
			entityRowContainer.put(attributeName, localizedAttribute);
		}
		final java.util.Locale locale = new java.util.Locale(language, StringUtils.trimToEmpty(country),
				StringUtils.trimToEmpty(variant));
		// A non-null binary value wins; otherwise the string value, which may be null, is stored.
		if (binaryValue != null)
		{
			localizedAttribute.put(locale, binaryValue);
		}
		else
		{
			localizedAttribute.put(locale, stringValue);
		}
		return entityRowContainer;
	}
}
