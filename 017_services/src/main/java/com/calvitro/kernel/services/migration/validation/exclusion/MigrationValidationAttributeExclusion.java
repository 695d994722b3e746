/*
 * Excludes from a migration report the changes to one attribute of one type, identified by a type
 * code and an attribute name. isExcluded matches only attribute-level changes whose type code and
 * attribute name both equal the configured ones. validate confirms that this pair still exists in
 * a given type system.
 */
package com.calvitro.kernel.services.migration.validation.exclusion;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.services.migration.validation.MigrationValidationExclusion;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemAttributeChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.model.EnumerationType;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.TypeSystemType;
import com.calvitro.kernel.typesystem.model.ValueType;

public class MigrationValidationAttributeExclusion implements MigrationValidationExclusion
{

    private final String typeCode;
    private final String attributeName;

    public MigrationValidationAttributeExclusion(final String typeCode, final String attributeName)
    {
        // Both values are required; a null fails fast with a NullPointerException from Guava's
        // checkNotNull.
        Preconditions.checkNotNull(typeCode, "typeCode cannot be null");
        Preconditions.checkNotNull(attributeName, "attributeName cannot be null");
        this.typeCode = typeCode;
        this.attributeName = attributeName;
    }

    @Override
    public boolean isExcluded(final TypeSystemChange typeSystemChange)
    {
        // Type-level and other non-attribute changes never match, even when they carry the same
        // type code.
        return (typeSystemChange instanceof TypeSystemAttributeChange)
                && isAttributeExcluded((TypeSystemAttributeChange) typeSystemChange);
    }

    @Override
    public boolean validate(final TypeSystem typeSystem)
    {
        // An unknown type code is invalid. For managed object and value types the name must be an
        // existing attribute, and for enumerations it must be an existing enum value. Any other
        // kind of type passes without checking the name.
        final TypeSystemType type = typeSystem.getTypeForCode(typeCode);
        if (type == null)
        {
            return false;
        }
        else if (type instanceof ManagedObjectType)
        {
            return null != ((ManagedObjectType) type).getAttribute(attributeName);
        }
        else if (type instanceof ValueType)
        {
            return null != ((ValueType) type).getAttribute(attributeName);
        }
        else if (type instanceof EnumerationType)
        {
            return null != ((EnumerationType) type).getValue(attributeName);
        }
        return true;
    }

    private boolean isAttributeExcluded(final TypeSystemAttributeChange typeSystemAttributeChange)
    {
        // The comparison is exact and case-sensitive through String.equals: type code "Order" with
        // attribute "total" does not match a change on "order" and "total".
        return typeCode.equals(typeSystemAttributeChange.getTypeCode())
                && attributeName.equals(typeSystemAttributeChange.getAttributeName());
    }


    @Override
    public String toString()
    {
        // Renders as typeCode.attributeName, for example "Order.total".
        return typeCode + "." + attributeName;
    }
}
