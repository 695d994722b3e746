/*
 * Builds a ValueTypeContext from a ValueType by copying its naming, description and deprecation.
 * It also adds one ValueTypeAttributeContext per attribute, made by a shared
 * ValueTypeAttributeContextFactory. The generateJpa flag is set on both the context and that
 * factory, so setters are named only when JPA is requested.
 */
package com.calvitro.kernel.codegenerator.contextfactory;

import com.calvitro.kernel.codegenerator.context.ValueTypeAttributeContext;
import com.calvitro.kernel.codegenerator.context.ValueTypeContext;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the ValueTypeAttributeContextFactory to build ValueTypeContexts.
 */
public class ValueTypeContextFactory {
    /**
     * The factory is stateful: its JPA flag stays as the last createContext call left it.
     */
    private final ValueTypeAttributeContextFactory valueTypeAttributeContextFactory = new ValueTypeAttributeContextFactory();

    /**
     * Create ValueTypeContext from ValueType
     *
     * @param valueType the type system value type
     * @param generateJpa whether JPA support (setters) is generated
     * @return the value type context
     */
    public ValueTypeContext createContext(final ValueType valueType, final boolean generateJpa) {
        final ValueTypeContext valueTypeContext = new ValueTypeContext();
        valueTypeContext.setSupportsJpa(generateJpa);
        // This must run before the attribute loop, so every attribute of this value type is built
        // with the same flag.
        valueTypeAttributeContextFactory.setSupportsJpa(generateJpa);
        valueTypeContext.setClassName(valueType.getCodeGenerationInfo().getSimpleClassName());
        valueTypeContext.setCode(valueType.getTypeCode());
        // A null description becomes an empty string.
        valueTypeContext.setDescription(valueType.getDescription() == null ? "" : valueType.getDescription());
        valueTypeContext.setPackagedef(valueType.getCodeGenerationInfo().getPackage());
        valueTypeContext.setExtension(valueType.getExtensionName());
        valueTypeContext.setDeprecated(valueType.isDeprecated());

        List<ValueTypeAttributeContext> valueTypeAttributes = new ArrayList<>();
        // Attribute contexts keep the order that getAttributes returns.
        for (final Attribute attribute : valueType.getAttributes()) {
            valueTypeAttributes.add((valueTypeAttributeContextFactory.createContext(attribute)));
        }
        valueTypeContext.setAttributes(valueTypeAttributes);

        return valueTypeContext;
    }
}
