package com.calvitro.kernel.services.migration.validation;

import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.List;

/**
 * Service for checking that a type system can be migrated to another without restrictions
 */
public interface MigrationValidator
{
    /**
     * Check that a given source can be migrated to another target {@link TypeSystem}
     * @param source source data type system
     * @param target target data type system
     * @return the report of the migration source/target comparison
     */
    public MigrationValidationReport checkMigration(final TypeSystem source, final TypeSystem target);

    /**
     * Sets the list of exclusion to be considered for each check
     * @param exclusions object implementing {@link MigrationValidationExclusion}
     */
    public void setExclusions(final List<MigrationValidationExclusion> exclusions);

    /**
     * Sets a list of rules for {@link com.calvitro.kernel.typesystem.comparator.TypeSystemChange} discovered between two type systems
     * @param restrictions objects implementing {@link MigrationValidationRestriction}
     */
    public void setRestrictions(final List<MigrationValidationRestriction> restrictions);
}
