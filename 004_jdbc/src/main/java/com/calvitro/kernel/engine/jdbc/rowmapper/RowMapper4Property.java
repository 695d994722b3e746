/*
 * Folds rows of the property table into one shared EntityRowContainer, one property value per row,
 * kept under the PROPERTY attribute key. Each call reads the attribute name, the locale parts and
 * either a binary or a string value. The value is stored directly when the language column is
 * null, and otherwise in a Locale-keyed map for that attribute. Every call returns the same
 * container, so the caller reads the container itself rather than the query's list of results.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.valuemapper.BlobReaderWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class RowMapper4Property implements RowMapper<EntityRowContainer>
{
	/**
	 * Shared by every mapRow call; rows accumulate into it instead of producing one result per
	 * row.
	 */
	private final EntityRowContainer entityRowContainer;

	public RowMapper4Property(final EntityRowContainer entityRowContainer)
	{
		this.entityRowContainer = entityRowContainer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public EntityRowContainer mapRow(final ResultSet resultSet, final int rowNum) throws SQLException
	{
		// Column positions are fixed: 2 is the attribute name, 3 to 5 are the locale parts, 6 is
		// the blob and 7 is the string; column 1 is not read.
		final String attributeName = resultSet.getString(2);
		final String language = resultSet.getString(3);
		final String country = resultSet.getString(4);
		final String variant = resultSet.getString(5);
		// A non-null blob wins over the string column when both are present.
		final Object binaryValue = new BlobReaderWriter().getValue(resultSet, 6);
		final String stringValue = resultSet.getString(7);

		// Created lazily on the first row, so an empty result leaves the container without a
		// PROPERTY entry.
		Map<String, Object> propertyAttribute = (Map<String, Object>) this.entityRowContainer.get(PropertyAware.PROPERTY.name());
		if (propertyAttribute == null)
		{
			propertyAttribute = new HashMap<>();
			this.entityRowContainer.put(PropertyAware.PROPERTY.name(), propertyAttribute);
		}

		if (language != null)
		{ // value is depending on language
			Map<Locale, Object> localizedProperty = (Map<Locale, Object>) propertyAttribute.get(attributeName);
			if (localizedProperty == null)
			{
				localizedProperty = new HashMap<>();
				propertyAttribute.put(attributeName, localizedProperty);
			}

			// A null country or variant becomes an empty string, e.g. language "de" with a null
			// country gives a Locale with language de and no country.
			final Locale locale = new Locale(language, StringUtils.trimToEmpty(country), StringUtils.trimToEmpty(variant));
			localizedProperty.put(locale, binaryValue != null ? binaryValue : stringValue);

		}
		else
		{
			// A later row with the same attribute name overwrites the earlier value.
			propertyAttribute.put(attributeName, binaryValue != null ? binaryValue : stringValue);
		}

		return this.entityRowContainer;
	}
}
