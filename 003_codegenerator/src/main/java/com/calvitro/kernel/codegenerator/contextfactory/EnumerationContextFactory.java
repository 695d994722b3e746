/*
 * Builds the template context for one enumeration type: it copies the class name, type code,
 * package and extension name, and converts each value through a shared
 * EnumerationValueContextFactory, keeping the source order.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.EnumerationContext;
import com.calvitro.kernel.codegenerator.context.EnumerationValueContext;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.EnumerationValue;

import java.util.ArrayList;
import java.util.List;

public class EnumerationContextFactory {
	private final EnumerationValueContextFactory enumerationValueContextFactory = new EnumerationValueContextFactory();

	public EnumerationContext createContext(final EnumerationType enumeration) {
		final EnumerationContext enumContext = new EnumerationContext();
		enumContext.setClassName(enumeration.getCodeGenerationInfo().getSimpleClassName());
		enumContext.setCode(enumeration.getTypeCode());
		// A null description becomes an empty string, so templates get text rather than null for
		// this field.
		enumContext.setDescription(enumeration.getDescription() == null ? "" : enumeration.getDescription());
		enumContext.setPackagedef(enumeration.getCodeGenerationInfo().getPackage());
		enumContext.setExtension(enumeration.getExtensionName());
		final List<EnumerationValueContext> contextValues = new ArrayList<>();
		// One value context is made per source value, so an enumeration with no values yields an
		// empty list rather than null.
		for (final EnumerationValue value : enumeration.getValues()) {
			contextValues.add(enumerationValueContextFactory.createContext(value));
		}
		enumContext.setEnumerationValues(contextValues);
		return enumContext;
	}
}
