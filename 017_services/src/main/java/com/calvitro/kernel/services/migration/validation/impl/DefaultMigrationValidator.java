/*
 * Compares a source and a target type system and sorts each reported difference into a report.
 * Each change from the comparer is first run through the exclusions, and excluded changes are
 * dropped from both lists. The remaining changes are tested against the restrictions with the
 * target type system. A change goes to the invalid list if any restriction matches and to the
 * valid list otherwise. The comparer, the exclusions and the restrictions must all be set through
 * the setters before checkMigration is called.
 */
package com.calvitro.kernel.services.migration.validation.impl;

import com.calvitro.kernel.services.migration.validation.MigrationValidationExclusion;
import com.calvitro.kernel.services.migration.validation.MigrationValidationReport;
import com.calvitro.kernel.services.migration.validation.MigrationValidationRestriction;
import com.calvitro.kernel.services.migration.validation.MigrationValidator;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemComparer;

import java.util.List;

/**
 * Default implementation of {@link MigrationValidator}
 */
public class DefaultMigrationValidator implements MigrationValidator
{

    private List<MigrationValidationExclusion> exclusions;
    private List<MigrationValidationRestriction> restrictions;
    private TypeSystemComparer typeSystemComparer;

    @Override
    public MigrationValidationReport checkMigration(final TypeSystem source, final TypeSystem target)
    {
        final DefaultMigrationValidationReport report = new DefaultMigrationValidationReport();
        final List<TypeSystemChange> changeList = typeSystemComparer.compareTypeSystems(source, target);
        // Example: with three changes, where one matches an exclusion and one matches a
        // restriction, the report holds one invalid and one valid change, so isInvalid is true and
        // isClean is false.
        for (TypeSystemChange change : changeList)
        {
            if (!isExcluded(change))
            {
                if (isInvalid(change, target))
                {
                    report.addInvalidChange(change);
                }
                else
                {
                    report.addValidChange(change);
                }
            }
        }
        return report;
    }

    /**
     * Stops at the first exclusion that matches; an empty list excludes nothing.
     */
    private boolean isExcluded(final TypeSystemChange typeSystemChange)
    {
        for (MigrationValidationExclusion exclusion : exclusions)
        {
            if (exclusion.isExcluded(typeSystemChange))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first restriction that matches; with an empty list every change that is not
     * excluded counts as valid.
     */
    private boolean isInvalid(final TypeSystemChange typeSystemChange, final TypeSystem targetTypeSystem)
    {
        for (MigrationValidationRestriction restriction : restrictions)
        {
            if (restriction.isInvalid(typeSystemChange, targetTypeSystem))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setExclusions(final List<MigrationValidationExclusion> exclusions)
    {
        // The list is stored as given, not copied, so later changes to it affect subsequent
        // checks.
        this.exclusions = exclusions;
    }

    @Override
    public void setRestrictions(final List<MigrationValidationRestriction> restrictions)
    {
        this.restrictions = restrictions;
    }

    public void setTypeSystemComparer(final TypeSystemComparer typeSystemComparer)
    {
        this.typeSystemComparer = typeSystemComparer;
    }
}
