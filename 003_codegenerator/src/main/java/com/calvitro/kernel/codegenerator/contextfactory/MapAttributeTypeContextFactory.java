package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.MapAttributeTypeContext;
import com.calvitro.kernel.typesystem.model.MapAttribute;

/**
 * Creates context for a {@link MapAttributeTypeContext}.
 */
public class MapAttributeTypeContextFactory {
	private final ContextFactoryHelper helper = new ContextFactoryHelper();

	/**
	 * Create MapAttributeTypeContext from MapAttribute
	 *
	 * @param attribute the type system attribute
	 * @return the map attribute type context
	 */
	public MapAttributeTypeContext createContext(final MapAttribute attribute) {
		final MapAttributeTypeContext context = new MapAttributeTypeContext();
		// false asks for the non-primitive class name, since map keys and values are generic type
		// arguments and cannot be primitives.
		context.setNonPrimitiveKeyType(helper.getClassNameForType(attribute.getKeyReference(), false));
		context.setNonPrimitiveValueType(helper.getClassNameForType(attribute.getValueReference(), false));
		return context;
	}
}
