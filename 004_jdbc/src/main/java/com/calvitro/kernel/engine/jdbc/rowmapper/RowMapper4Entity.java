/*
 * Maps one row to an EntityRowContainer, taking the entity id from column 1 and reading the
 * attributes from column 2 onward in the order given. A shared counter advances by the number of
 * columns each attribute occupies: one per member for a value type, four per requested language
 * for a localized attribute, and one otherwise. Column classes come from DeploymentService, which
 * also supplies the ValueTypeCreator. Unlike EntityRowMapper, absent values are stored as null
 * entries.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.valuemapper.BlobReaderWriter;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Default implemetntation of {@link org.springframework.jdbc.core.RowMapper}
 * <p/>
 * Converts an RDBMS result set with a known number of columns into an {@link EntityRowContainer}.
 *
 */
public class RowMapper4Entity implements RowMapper<EntityRowContainer>
{

	private final String typeCode;
	private final String tenant;
	private final DeploymentService deploymentService;
	private final ValueMapper jdbcValueMapping;
	private final Iterable<Attribute> attributes;
	/**
	 * Languages whose localized columns are present; when null or empty, localized attributes are
	 * read as a single plain column instead.
	 */
	private final List<String> languages;

	public RowMapper4Entity(final String typeCode, final String tenant, final DeploymentService deploymentService,
			final ValueMapper jdbcValueMapping, final Iterable<Attribute> attributes, final List<String> languages)
	{
		this.typeCode = typeCode;
		this.tenant = tenant;
		this.deploymentService = deploymentService;
		this.jdbcValueMapping = jdbcValueMapping;
		this.attributes = attributes;
		this.languages = languages;
	}

	@Override
	public EntityRowContainer mapRow(final ResultSet rs, final int rowNum) throws SQLException
	{
		final Map map = new HashMap<>();
		final HybrisId id = HybrisId.valueOf(rs.getString(1));

		// Zero-based index of the next attribute column; the JDBC column is counter + 2 because
		// JDBC columns are 1-based and column 1 holds the id.
		int counter = 0;
		for (final Attribute descriptor : attributes)
		{
			Object value;
			if (descriptor.isValueType())
			{
				boolean atLeastOneAttributeIsSet = false;
				//this is only needed on columns where the value type is involved
				final ValueType valueType = (ValueType) descriptor.getReferencedType();
				// Member values are collected by position, nulls included, and passed as an array
				// to constructValueType.
				final List attributeValues = new ArrayList(valueType.getAttributes().size());
				for (final Attribute valueTypeAttr : valueType.getAttributes())
				{
					final Class<?> clazz = deploymentService.getValueTypeColumnClass(typeCode, descriptor.getName(),
							valueTypeAttr.getName());
					final Object valueTypeAttrValue = jdbcValueMapping.readValue(rs, counter + 2, clazz);
					if (valueTypeAttrValue != null)
					{
						atLeastOneAttributeIsSet = true;
					}
					attributeValues.add(valueTypeAttrValue);
					counter++;
				}
				if (atLeastOneAttributeIsSet)
				{
					value = deploymentService.getValueTypeCreator().constructValueType(valueType.getTypeCode(),
							attributeValues.toArray());
				}
				else
				{
					//no value type instance present
					value = null;
				}
			}
			else
			{
				if (descriptor.getModifierInfo().isLocalized() && languages != null && !languages.isEmpty())
				{
					final Map<java.util.Locale, Object> locMap = new HashMap<>();
					// Each language uses four columns in this order: string value, binary value,
					// country and variant; with two languages a localized attribute spans eight
					// columns.
					for (final String language : languages)
					{
						String stringValue;
						Object binaryValue;
						String country;
						String variant;
						stringValue = rs.getString((counter++) + 2);
						final BlobReaderWriter bvw = new BlobReaderWriter();
						binaryValue = bvw.getValue(rs, (counter++) + 2);
						country = rs.getString((counter++) + 2);
						variant = rs.getString((counter++) + 2);

						// A null country or variant becomes an empty string, so the Locale
						// constructor receives no null parts.
						final java.util.Locale locale = new java.util.Locale(language, StringUtils.trimToEmpty(country),
								StringUtils.trimToEmpty(variant));
						// A non-null binary value takes precedence over the string value for that
						// locale.
						locMap.put(locale, (binaryValue != null) ? binaryValue : stringValue);
					}
					value = locMap;
				}
				else
				{
					if (descriptor.isAnyForeignKey())
					{
						value = HybrisId.valueOf(rs.getString(counter + 2));
					}
					else
					{
						final Class<?> clazz = deploymentService.getColumnJavaClass(descriptor);
						value = jdbcValueMapping.readValue(rs, counter + 2, clazz);
					}
					// Advanced after both branches, so a foreign key and a plain value each take
					// exactly one column.
					counter++;
				}
			}

			map.put(descriptor.getName(), value);

		}

		return new EntityRowContainer(typeCode, tenant, id, map);
	}
}
