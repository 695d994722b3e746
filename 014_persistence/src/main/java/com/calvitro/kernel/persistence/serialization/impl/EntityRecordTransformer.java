/*
 * Turns a map of deserialized values into an object.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import java.util.Map;

public interface EntityRecordTransformer
{
	Object transform(Map<String, Object> values);
}
