package com.calvitro.kernel.services.migration.validation;

import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

import java.util.List;

/**
 * Validation report of migration services
 */
public interface MigrationValidationReport
{
    /**
     * Checks if both source and target types is the same
     * @return true if the source and target are the same
     */
    boolean isClean();

    /**
     * Checks if {@link MigrationValidationRestriction} has been triggered during the migration check
     * @return true if any restriction has been found
     */
    boolean isInvalid();

    /**
     * List of all restricting changes found during the migration check
     * @return list of restricting changes
     */
    List<TypeSystemChange> getInvalidChanges();

    /**
     * List of all non restricting changes found during the migration check
     * @return list of non restricting changes
     */
    List<TypeSystemChange> getValidChanges();

}
