/*
 * Builds the reduced context used for value-type members: the name, its upper-cased constant form
 * and the boxed, java.lang-trimmed class name from ContextFactoryHelper, so a long member gives
 * "Long".
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.AttributeTypeContext;
import com.calvitro.kernel.typesystem.model.Attribute;

public class AttributeTypeContextFactory
{

	private final ContextFactoryHelper helper = new ContextFactoryHelper();


	public AttributeTypeContext createContext(final Attribute attribute)
	{

		final String name = attribute.getName();
		final AttributeTypeContext context = new AttributeTypeContext();
		context.setName(name);

		context.setConstantName(name.toUpperCase());
		context.setNonPrimitiveType(helper.getClassNameForAttribute(attribute, false));

		return context;

	}
}
