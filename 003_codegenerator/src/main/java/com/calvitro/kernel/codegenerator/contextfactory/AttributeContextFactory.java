/*
 * Builds an AttributeContext for one type-system attribute, copying names, description, flags and
 * constraints and deriving the type strings and accessor names a code template needs. Type names
 * come from ContextFactoryHelper. Value-type attributes also get one AttributeTypeContext per
 * nested attribute, and map attributes get a map context from MapAttributeTypeContextFactory. Each
 * call builds a fresh context and keeps no state between calls.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.AttributeContext;
import com.calvitro.kernel.codegenerator.context.AttributeTypeContext;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.AttributeConstraint;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AttributeContextFactory
{

	private final AttributeTypeContextFactory attributeTypeContextFactory = new AttributeTypeContextFactory();

	private final MapAttributeTypeContextFactory mapAttributeTypeContextFactory = new MapAttributeTypeContextFactory();

	private final ContextFactoryHelper helper = new ContextFactoryHelper();


	public AttributeContext createContext(final Attribute attribute)
	{
		final AttributeContext valueContext = new AttributeContext();
		valueContext.setName(attribute.getName());
		valueContext.setDescription(StringUtils.trimToEmpty(attribute.getDescription())); // to avoid null
		// Upper-cases the whole name without inserting separators, so "maxCount" becomes
		// "MAXCOUNT".
		valueContext.setConstantName(attribute.getName().toUpperCase());

		valueContext.setType(attribute.getFullClassName());

		// Boxed form with java.lang stripped, so an int attribute gives "Integer", while the type
		// set above stays as the attribute's full class name.
		valueContext.setNonPrimitiveType(helper.getClassNameForAttribute(attribute, false));

		valueContext.setGetterName(determineGetterName(attribute));
		valueContext.setSetterName("set" + StringUtils.capitalize(attribute.getName()));

		valueContext.setLocalized(attribute.getModifierInfo().isLocalized());
		valueContext.setGenerated(attribute.getModifierInfo().isGenerated());
		valueContext.setDeprecated(attribute.isDeprecated());

		// transfer constraints
		if (attribute.getConstraints() != null)
		{
			// Constraints are left unset when the attribute has no constraint list; each
			// constraint is stored as its toString text.
			final List<String> fullConstraints = new ArrayList<>();
			for (final AttributeConstraint constraint : attribute.getConstraints())
			{
				fullConstraints.add(constraint.toString());
			}
			valueContext.setConstraints(fullConstraints);
		}

		valueContext.setMandatory(attribute.getModifierInfo().isMandatory());

		if (attribute.isValueType())
		{
			handleValueType(attribute, valueContext);
		}
		// Independent of the value-type check above, while map and pure collection are exclusive;
		// the cast below assumes a pure collection is a CollectionAttribute.
		if (attribute.isMap())
		{
			handleMapType(attribute, valueContext);
		}
		else if (attribute.isPureCollection())
		{
			valueContext
					.setColElementType(helper.getClassNameForType(((CollectionAttribute) attribute).getElementType(), false));
		}

		return valueContext;

	}

	private void handleValueType(final Attribute attribute, final AttributeContext valueContext)
	{
		final List<AttributeTypeContext> valueTypeAttributes = new ArrayList<>();
		final ValueType valueType = (ValueType) attribute.getReferencedType();

		for (final Attribute valueTypeAttribute : valueType.getAttributes())
		{
			valueTypeAttributes.add(attributeTypeContextFactory.createContext(valueTypeAttribute));
		}

		valueContext.setValueTypeAttributes(valueTypeAttributes);
	}


	private void handleMapType(final Attribute attribute, final AttributeContext ctx)
	{

		ctx.setMapAttribute(mapAttributeTypeContextFactory.createContext((MapAttribute) attribute));
	}

	/**
	 * Only a primitive boolean gets the "is" prefix: "active" of type boolean gives isActive,
	 * while a Boolean wrapper gives getActive.
	 */
	private static String determineGetterName(final Attribute descriptor)
	{

		final boolean primitiveBoolean = descriptor.isPrimitive() && boolean.class.equals(descriptor.getClazz());
		return (primitiveBoolean ? "is" : "get") + StringUtils.capitalize(descriptor.getName());

	}
}
