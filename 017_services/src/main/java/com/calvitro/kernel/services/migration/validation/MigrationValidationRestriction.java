package com.calvitro.kernel.services.migration.validation;

import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

/**
 * Representation of a check that should restrict a {@link com.calvitro.kernel.typesystem.TypeSystem} migration to another
 */
public interface MigrationValidationRestriction
{

    /**
     * Verify if the change must be restricted
     * @param typeSystemChange the discovered change
     * @param targetTypeSystem the target type system of the migration
     * @return true if the change must be restricted according to the check
     */
    public boolean isInvalid(final TypeSystemChange typeSystemChange, final TypeSystem targetTypeSystem);

}
