/*
 * Describes a value type as a row reader. getColumnTypes lists one class per attribute in
 * attribute order, and constructObject passes an element array in that same order to the
 * ValueTypeCreator, which builds the value under the type's code.
 */
package com.calvitro.kernel.engine.jdbc.rowmapper;

import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

public class ValueTypeMapRowReader implements MapRowReader
{
	private final ValueType valueType;
	private final ValueTypeCreator valueTypeCreator;

	public ValueTypeMapRowReader(final ValueTypeCreator valueTypeCreator, final ValueType valueType)
	{
		this.valueType = valueType;
		this.valueTypeCreator = valueTypeCreator;
	}

	@Override
	public List<Class<?>> getColumnTypes()
	{
		final List<Class<?>> result = new ArrayList<Class<?>>();
		for (final Attribute member : valueType.getAttributes())
		{
			// Primitive classes become their wrappers, e.g. boolean becomes Boolean; non-primitive
			// classes pass through unchanged.
			result.add(ClassUtils.primitiveToWrapper(member.getClazz()));
		}
		return result;
	}

	@Override
	public Serializable constructObject(final Serializable[] elements)
	{
		// The elements must follow the order of getColumnTypes, one per attribute.
		return (Serializable) valueTypeCreator.constructValueType(valueType.getTypeCode(), elements);
	}
}
