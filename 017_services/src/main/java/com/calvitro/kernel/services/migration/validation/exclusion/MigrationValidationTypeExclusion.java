/*
 * Excludes every change whose type code equals one configured code, whatever kind of change it is,
 * so attribute changes of that type are dropped too. validate only checks that the type exists in
 * the given type system.
 */
package com.calvitro.kernel.services.migration.validation.exclusion;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.services.migration.validation.MigrationValidationExclusion;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

public class MigrationValidationTypeExclusion implements MigrationValidationExclusion
{

    private final String typeCode;

    public MigrationValidationTypeExclusion(final String typeCode)
    {
        // A null code is rejected at construction with a NullPointerException.
        Preconditions.checkNotNull(typeCode, "typeCode cannot be null");
        this.typeCode = typeCode;
    }

    @Override
    public boolean isExcluded(final TypeSystemChange typeSystemChange)
    {
        // Exact, case-sensitive match on the change's type code.
        return typeCode.equals(typeSystemChange.getTypeCode());
    }

    @Override
    public boolean validate(final TypeSystem typeSystem)
    {
        return typeSystem.getTypeForCode(typeCode) != null;
    }

    @Override
    public String toString()
    {
        return typeCode;
    }
}
