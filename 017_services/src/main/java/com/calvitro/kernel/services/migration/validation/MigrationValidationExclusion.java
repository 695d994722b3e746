package com.calvitro.kernel.services.migration.validation;

import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

/**
 * Representation of a check that can filter out a single or a group of {@link TypeSystemChange}
 */
public interface MigrationValidationExclusion
{
    /**
     * Check if the change should be considered in the migration report.
     * @param typeSystemChange the discovered change
     * @return true if the change needs to be excluded from the report
     */
    public boolean isExcluded(final TypeSystemChange typeSystemChange);

    /**
     * Validate the exclusion check against the target type system.
     * @param typeSystem the target type system
     * @return true if the exclusion check is valid for the target type system
     */
    public boolean validate(final TypeSystem typeSystem);

}
