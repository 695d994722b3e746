package com.calvitro.kernel.persistence.metadata.impl;

import com.calvitro.kernel.persistence.metadata.MetadataProvider;

/**
 * Default metadata definition.
 */
public class DefaultMetadataDefinition implements MetadataProvider.MetadataDefinition {

    /**
     * All fields are final and set once in the constructor. Nothing is validated, so the getters
     * return exactly what was passed, including null.
     */
    private final String parentType;
    private final String name;
    private final Class<?> propertyType;
    private final boolean localized;

    /**
     * Instantiates a new metadata definition.
     *
     * @param parentType   the parent type.
     * @param name         the name.
     * @param propertyType the property type.
     * @param localized    a flag indicating if is localized.
     */
    public DefaultMetadataDefinition(final String parentType, final String name, final Class<?> propertyType, final boolean localized) {
        this.parentType = parentType;
        this.name = name;
        this.propertyType = propertyType;
        this.localized = localized;
    }

    @Override
    public String getParentType() {
        return this.parentType;

    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Class<?> getPropertyType() {
        return this.propertyType;
    }

    @Override
    public boolean isLocalized() {
        return this.localized;
    }
}
