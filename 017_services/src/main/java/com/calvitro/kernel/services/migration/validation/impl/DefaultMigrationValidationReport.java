/*
 * Collects the outcome of one migration check in two insertion-ordered lists, which the validator
 * fills through addInvalidChange and addValidChange. The report is clean only when both lists are
 * empty, and it is invalid as soon as one invalid change is present.
 */
package com.calvitro.kernel.services.migration.validation.impl;

import com.calvitro.kernel.services.migration.validation.MigrationValidationReport;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

import java.util.ArrayList;
import java.util.List;

public class DefaultMigrationValidationReport implements MigrationValidationReport
{

    private final List<TypeSystemChange> invalidChanges = new ArrayList<>();
    private final List<TypeSystemChange> validChanges = new ArrayList<>();

    @Override
    public boolean isClean()
    {
        // Excluded changes are never added, so a report can be clean even when the type systems
        // differ.
        return invalidChanges.isEmpty() && validChanges.isEmpty();
    }

    @Override
    public boolean isInvalid()
    {
        return !invalidChanges.isEmpty();
    }

    @Override
    public List<TypeSystemChange> getInvalidChanges()
    {
        // Returns the internal list itself, so changes made through it alter the report and its
        // isClean and isInvalid answers.
        return invalidChanges;
    }

    @Override
    public List<TypeSystemChange> getValidChanges()
    {
        return validChanges;
    }

    public void addInvalidChange(final TypeSystemChange typeSystemChange)
    {
        invalidChanges.add(typeSystemChange);
    }

    public void addValidChange(final TypeSystemChange typeSystemChange)
    {
        validChanges.add(typeSystemChange);
    }
}
