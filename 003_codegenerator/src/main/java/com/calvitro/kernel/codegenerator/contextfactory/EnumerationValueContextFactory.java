/*
 * Maps one enumeration value to its template context; the constant name is the code upper-cased,
 * so code "red" gives RED, and a null description becomes an empty string.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.EnumerationValueContext;
import com.calvitro.kernel.typesystem.model.EnumerationValue;

public class EnumerationValueContextFactory {
	public EnumerationValueContext createContext(final EnumerationValue enumerationValue) {
		final EnumerationValueContext valueContext = new EnumerationValueContext();
		valueContext.setCode(enumerationValue.getCode());
		valueContext.setDescription(enumerationValue.getDescription() == null ? "" : enumerationValue.getDescription());
		valueContext.setConstantName(enumerationValue.getCode().toUpperCase());

		return valueContext;
	}
}
