package com.calvitro.kernel.persistence.conversion;

import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;

/**
 * Turns raw stored values into the Java representation the type system declares, and values into
 * atomic Java classes.
 */
public interface ValueConverter
{
	/**
	 * Converts the value of a more complex target type.
	 *
	 * @param descriptor
	 * @param value the value to convert to a more complex type.
	 * @return the converted value.
	 */
	Object convertRawValueToTarget(Attribute descriptor, Object value);

	/**
	 * Converts the value of a more complex target type.
	 *
	 * @param type
	 * @param value the value to convert to a more complex type.
	 * @return the converted value.
	 */
	Object convertRawValueToTarget(AbstractTypeSystemType type, Object value);

	/**
	 * Converts the value to an atomic type.
	 *
	 * @param type  the target atomic java class of the value
	 * @param value the value to convert
	 * @return the converted value.
	 */
	Object convertToAtomicType(Class<?> type, Object value);

}
