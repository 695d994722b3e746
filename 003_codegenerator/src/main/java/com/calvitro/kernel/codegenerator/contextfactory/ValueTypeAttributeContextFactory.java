package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.ValueTypeAttributeContext;
import com.calvitro.kernel.typesystem.model.Attribute;

import org.apache.commons.lang.StringUtils;

/**
 * Creates a {@link ValueTypeAttributeContext} for an {@link Attribute}.
 */
public class ValueTypeAttributeContextFactory {
	private final ContextFactoryHelper helper = new ContextFactoryHelper();
	/**
	 * This flag is state held between calls. Every context created afterwards uses the last value
	 * set.
	 */
	private boolean supportsJpa = false;

	/**
	 * Create ValueTypeAttributeContext from Attribute
	 *
	 * @param attribute the attribute
	 * @return the value type attribute context
	 */
	public ValueTypeAttributeContext createContext(final Attribute attribute) {
		final ValueTypeAttributeContext valueContext = new ValueTypeAttributeContext();
		valueContext.setName(attribute.getName());
		valueContext.setDescription(attribute.getDescription() == null ? "" : attribute.getDescription());
		// The name is upper-cased as a whole, with no separators added, e.g. "fooBar" becomes
		// "FOOBAR".
		valueContext.setConstantName(attribute.getName().toUpperCase());
		valueContext.setType(helper.getClassNameForAttribute(attribute, true));
		valueContext.setNonPrimitiveType(helper.getClassNameForAttribute(attribute, false));
		valueContext.setGetterName(determineGetterName(attribute));
		// Without JPA support no setter name is set on the context.
		if (supportsJpa) {
			valueContext.setSetterName(determineSetterName(attribute));
		}
		valueContext.setDeprecated(attribute.isDeprecated());
		return valueContext;
	}

	/**
	 * Sets whether or not the value type context supports JPA (meaning a setter name is generated).
	 * @param supportsJpa whether or not the type supports JPA
	 */
	public void setSupportsJpa(boolean supportsJpa) {
		this.supportsJpa = supportsJpa;
	}

	private String determineGetterName(Attribute descriptor) {
		// Only primitive boolean gets an "is" getter, e.g. "active" becomes "isActive". Boolean
		// and every other type get a "get" getter.
		boolean primitiveBoolean = boolean.class.equals(descriptor.getClazz());
		return (primitiveBoolean ? "is" : "get") + StringUtils.capitalize(descriptor.getName());
	}

	private String determineSetterName(Attribute descriptor) {
		return "set" + StringUtils.capitalize(descriptor.getName());
	}
}
