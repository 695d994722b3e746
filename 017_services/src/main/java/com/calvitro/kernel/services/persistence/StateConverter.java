/*
 * Converts a type's attribute values, given the set of attributes already loaded.
 */
package com.calvitro.kernel.services.persistence;

import java.util.Map;
import java.util.Set;

public interface StateConverter {

    Map<String, Object> convertValues(String typeCode, Map<String, Object> values, Set<String> loadedAttributes);

}
