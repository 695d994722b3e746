/*
 * Base for type-system types that stores an extension name, type code and description, all fixed
 * at construction. getBackingClazz delegates to getClazz, which each subclass supplies.
 * isPrimitive returns false unless a subclass overrides it.
 */
package com.calvitro.kernel.typesystem.model;

public abstract class AbstractTypeSystemType implements TypeSystemType {

    private final String extensionName;
    private final String description;
    private final String typeCode;


    /**
     * The parameters come in the order extension name, type code, description, which differs from
     * the order the fields are declared in.
     */
    public AbstractTypeSystemType(final String extensionName, final String typeCode, final String description) {
        super();
        this.extensionName = extensionName;
        this.description = description;
        this.typeCode = typeCode;
    }


    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public String getExtensionName() {
        return extensionName;
    }


    @Override
    public Class<?> getBackingClazz() {
        return getClazz();
    }


    @Override
    public String getTypeCode() {
        return typeCode;
    }


    public boolean isPrimitive() {
        return false;
    }
}
