/*
 * Builds one value-type instance per result row. It reads one column per attribute of the value
 * type, in attribute order, starting after a fixed column offset, and hands the collected array to
 * the ValueTypeCreator together with the type code.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.ClassUtils;
import org.springframework.jdbc.core.RowMapper;

public class RowMapper4ValueTypeCollection implements RowMapper<Serializable>
{
	private final ValueType valueType;

	/**
	 * Number of leading columns to skip; JDBC columns are 1-based, so with offset 2 the first
	 * attribute is read from column 3.
	 */
	private final int columnOffset;

	private final ValueMapper jdbcValueMapping;

	private final ValueTypeCreator valueTypeCreator;

	public RowMapper4ValueTypeCollection(final ValueMapper jdbcValueMapping, final ValueTypeCreator valueTypeCreator,
			final ValueType valueType, final int columnOffset)
	{
		this.valueType = valueType;
		this.columnOffset = columnOffset;
		this.jdbcValueMapping = jdbcValueMapping;
		this.valueTypeCreator = valueTypeCreator;
	}

	@Override
	public Serializable mapRow(final ResultSet rs, final int rowNum) throws SQLException
	{
		final Object[] membersValues = new Object[this.valueType.getAttributes().size()];

		int i = 0;
		for (final Attribute valueTypeMember : this.valueType.getAttributes())
		{
			// Primitive attribute types are requested as their wrappers, e.g. int as Integer.
			final Class<?> clazz = ClassUtils.primitiveToWrapper(valueTypeMember.getClazz());
			membersValues[i] = this.jdbcValueMapping.readValue(rs, this.columnOffset + i + 1, clazz);
			i++;
		}

		// The values are passed in attribute order; the result is cast to Serializable, so a value
		// type that is not serializable fails here with a ClassCastException.
		return (Serializable) this.valueTypeCreator.constructValueType(this.valueType.getTypeCode(), membersValues);
	}

}
