package com.calvitro.kernel.persistence.metadata;

/**
 * Provider to get metadata definitions.
 */
public interface MetadataProvider {

    /**
     * The Interface MetadataDefinition.
     */
    public interface MetadataDefinition {

        /**
         * Gets the parent type. Type of the entity which owns the schemaless property
         *
         * @return the parent type
         */
        String getParentType();

        /**
         * Gets the name. Name of the schemaless property
         *
         * @return the name
         */
        String getName();

        /**
         * Gets the property type. Type of the actual property value
         *
         * @return the property type
         */
        Class<?> getPropertyType();

        /**
         * Checks if is localized.
         *
         * @return true, if is localized
         */
        boolean isLocalized();
    }

    /**
     * Gets the metadata definition.
     *
     * @param parentType   the parent type. Type of the entity which owns the schemaless property
     * @param propertyName the property name. Name of the schemaless property
     * @return the metadata definition
     */
    MetadataDefinition getMetadataDefinition(String parentType, String propertyName);
}
