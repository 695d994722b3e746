/*
 * Maps one JDBC row to an EntityRecord by walking the configured attributes in order and using up
 * consecutive columns after a fixed offset. A value-type attribute takes one column per member
 * attribute and is rebuilt through ValueTypeCreator. The "id" column becomes the record id and the
 * "schemaless_attrs" blob is unmarshalled into a property map. Every other attribute takes one
 * column, read as an enum, an id reference or a mapped value. Null results are left out of the
 * record.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.google.common.collect.ImmutableMap;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.util.PropertyMapMarshaller;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.DefaultValuesService;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ClassAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

/**
 * Default implementation of {@link RowMapper} which converts an RDBMS {@link ResultSet} result. Value types within the
 * row are unpacked and decoded according to the provided {@link TypeSystem}.
 * <p/>
 * This RowMapper refers to the list of {@link Attribute}'s supplied in the constructor and reads the
 * {@link ResultSet} columns in the order of the supplied {@link Attribute}'s, starting after the given offset.
 *
 */
public class EntityRowMapper implements RowMapper<EntityRecord>
{
	private final Iterable<Attribute> atomicAttributes;

	private final ValueMapper jdbcValueMapping;

	/**
	 * Number of leading columns to skip; since col is incremented before each read, the first
	 * attribute is read from column mapRowOffset + 1, e.g. offset 2 starts at column 3.
	 */
	private final int mapRowOffset;

	private final ValueTypeCreator valueTypeCreator;

	private final Logger log = LoggerFactory.getLogger(EntityRowMapper.class);


	public EntityRowMapper(final Iterable<Attribute> atomicAttributes, final ValueMapper jdbcValueMapping,
			final TypeSystem typeSystem, final DefaultValuesService defaultValuesService, final int mapRowOffset)
	{
		this.atomicAttributes = atomicAttributes;
		this.jdbcValueMapping = jdbcValueMapping;
		this.mapRowOffset = mapRowOffset;
		this.valueTypeCreator = new ValueTypeCreator(typeSystem);
		valueTypeCreator.setDefaultValuesService(defaultValuesService);
	}

	@Override
	public EntityRecord mapRow(final ResultSet resultSet, final int rowNum) throws SQLException
	{
		final ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
		int col = mapRowOffset;
		HybrisId id = null;

		for (final Attribute field : atomicAttributes)
		{

			if (field.isValueType())
			{
				log.debug("attribute {} is value type", field.getName());
				final ImmutableMap.Builder<String, Object> vtmap = ImmutableMap.builder();
				for (final ClassAttribute vtAttribute : ((ValueType) field.getReferencedType()).getAttributes())
				{
					// Incremented for each member even when its value is null, so the column
					// position stays aligned with the member order of the value type.
					col++;
					final Object value = jdbcValueMapping.readValue(resultSet, col,
							ClassUtils.primitiveToWrapper(vtAttribute.getClazz()));
					// Guava's ImmutableMap builder rejects null values, so absent members are
					// skipped rather than put.
					if (value != null)
					{
						vtmap.put(vtAttribute.getName(), value);
					}
				}

				final ImmutableMap<String, Object> valuetypeMap = vtmap.build();
				// When every member column was null, no value-type instance is built and the
				// attribute is left out of the record.
				if (valuetypeMap.size() > 0)
				{

					map.put(field.getName(),
							valueTypeCreator.constructValueType(field.getReferencedType().getTypeCode(), valuetypeMap));
				}

			}
			else
			{
				col++;
				if (field.getName().equals("id"))
				{
					// The id column is kept out of the attribute map and passed separately to the
					// EntityRecord constructor.
					id = HybrisId.valueOf(resultSet.getString(col));
				}
				else if (field.getName().equals("schemaless_attrs"))
				{
					final Map<String, Object> schemaless = PropertyMapMarshaller.getInstance().unmarshall(
							new DefaultLobHandler().getBlobAsBinaryStream(resultSet, col));
					if (!schemaless.isEmpty())
					{
						// Stored under the PROPERTY key name rather than the column name, and only
						// when the unmarshalled map has entries.
						map.put(PropertyAware.PROPERTY.name(), schemaless);
					}
				}
				else
				{
					Object value = null;
					try
					{
						if (field.getClazz().isEnum())
						{
							final String enumValue = resultSet.getString(col);
							if (enumValue != null)
							{
								// The column holds the constant name; Enum.valueOf throws
								// IllegalArgumentException if the text matches no constant of the
								// class.
								value = Enum.valueOf(field.getClazz(), enumValue);
							}
						}
						else if (field.isAnyForeignKey())
						{
							value = HybrisId.valueOf(resultSet.getString(col));
						}
						else
						{
							value = jdbcValueMapping.readValue(resultSet, col,
									ClassUtils.primitiveToWrapper(field.getClazz()));
						}
					}
					catch (final SQLException e)
					{
						// Logs which attribute and wrapper type failed, then rethrows so the
						// caller still sees the original SQLException.
						log.error("error reading attribute:{}, type:{}", field.getName(),
								ClassUtils.primitiveToWrapper(field.getClazz()));
						throw e;
					}

					if (value != null)
					{
						map.put(field.getName(), value);
					}
				}
			}


		}

		return new EntityRecord(id, map.build());
	}


}
