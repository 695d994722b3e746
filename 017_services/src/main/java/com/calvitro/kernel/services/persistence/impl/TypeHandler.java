/*
 * Resolves attribute metadata for one type code against a type system that can be attached and
 * detached; while detached it answers with dynamic attributes built from the name alone. The type
 * is looked up lazily and cached until detach clears it together with the type system.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.DynamicAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Locale;

public class TypeHandler
{

    private final String type;
    private TypeSystem typeSystem;
    private ManagedObjectType managedObjectType;

    public TypeHandler(final String type)
    {
        this.type = type;
    }

    /**
     * Returns null while detached; a cached result is kept until detach, so calling attach again
     * without detach does not replace it.
     */
    public ManagedObjectType getManagedObjectType()
    {
        if (managedObjectType != null)
        {
            return managedObjectType;
        }
        if (typeSystem == null)
        {
            return null;
        }
        managedObjectType = typeSystem.getManagedObjectType(type);
        return managedObjectType;
    }

    public Attribute getAttributeType(final String attributeName, final Locale locale)
    {
        if (typeSystem == null)
        {
            // Detached, the attribute is localized exactly when a locale is given.
            return new DynamicAttribute(attributeName, locale != null);
        }
        final Attribute attr = getManagedObjectType().getAttribute(attributeName);
        // Guava's checkNotNull throws NullPointerException with this message for an attribute
        // unknown to the type.
        Preconditions.checkNotNull(attr, "Attribute " + type + "." + attributeName + " does not exist.");
        return attr;
    }

    public void attach(final TypeSystem typeSystem)
    {
        this.typeSystem = typeSystem;
    }

    public void detach()
    {
        typeSystem = null;
        managedObjectType = null;
    }

    public Attribute getVersionAttribute()
    {
        return getManagedObjectType().getVersionAttribute();
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> Enum<T> getEnumAttribute(final Attribute descriptor, final Object value)
    {
        if (value == null)
        {
            return null;
        }
        final Class<T> enumType = (Class<T>) descriptor.getClazz();
        // The value's string form must equal a constant name, else Enum.valueOf throws
        // IllegalArgumentException; for example a stored "ACTIVE" maps to the constant ACTIVE.
        return Enum.valueOf(enumType, String.valueOf(value));
    }

    public Attribute getPropertyType(final String attributeName, final Locale locale)
    {
        // A null name falls back to the PROPERTY name, and the localized flag is simply whether a
        // locale was given.
        if (locale == null)
        {
            return new DynamicAttribute(attributeName == null
                    ? PropertyAware.PROPERTY.name()
                    : attributeName, false);
        }
        else
        {
            return new DynamicAttribute(attributeName == null
                    ? PropertyAware.PROPERTY.name()
                    : attributeName, true);
        }

    }

    public boolean isPartOfOnly()
    {
        // False while detached; otherwise the type is fetched from the type system rather than
        // from the cached field.
        return typeSystem != null && typeSystem.getManagedObjectType(type).getPersistenceInfo().isPartOfOnly();
    }

}
