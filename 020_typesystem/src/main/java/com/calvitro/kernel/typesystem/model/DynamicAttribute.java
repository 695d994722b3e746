/*
 * Attribute backed directly by a Java class given at construction, Object by default, so there is
 * nothing to resolve. The constructor immediately sets a modifier that carries only the localized
 * flag. The attribute reports itself as a property.
 */
package com.calvitro.kernel.typesystem.model;

import java.util.Map;

public class DynamicAttribute extends Attribute {
    
    private final Class<?> clazz;
    

    public DynamicAttribute(final String attributeName, final boolean localized, final Class<?> clazz, final boolean deprecated) {
        // The type name is the class's full name. Description, default value, modifier and
        // persistence all start as null.
        super(clazz.getName(), attributeName, null, null, null, null, deprecated);
        this.clazz = clazz;

        // Installs a modifier with only the localized flag set. Enclosing type, relation end,
        // persistence and constraints are all set to null.
        updateReferences(null, null, null, new AttributeModifier(false, localized, false, false, false, false, false, false, false), null, null, null, null);
    }


    public DynamicAttribute(final String attributeName, final boolean localized, final boolean deprecated) {
        this(attributeName, localized, Object.class, deprecated);
    }
    
    
    public DynamicAttribute(final String attributeName, final boolean localized) {
        this(attributeName, localized, false);
    }
    
    
    public DynamicAttribute(final String attributeName, final boolean localized, final Class<?> clazz) {
        this(attributeName, localized, clazz, false);
    }


    /**
     * Nothing needs resolving because the class is known from construction.
     */
    @Override
    public void updateReferences(final Map<String, AbstractTypeSystemType> referenceMap) {
        // Nothing to do
    }


    @Override
    public boolean isProperty() {
        return true;
    }


    @Override
    public Class<?> getClazz() {
        return clazz;
    }


    @Override
    public String getFullClassName() {
        return getClazz().getName();
    }

}
