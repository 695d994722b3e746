/*
 * Declares two operations on the given type and property codes: one reports the required schema
 * changes as a string and the other applies them.
 */
package com.calvitro.kernel.persistence;

import java.util.Set;

public interface Updateable extends Initializable
{

	String getRequiredSchemaChanges(final Set<String> typeCodes, final Set<String> propertyCodes);

	void applyRequiredSchemaChanges(final Set<String> typeCodes, final Set<String> propertyCodes);
}
