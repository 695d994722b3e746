/*
 * Rejects every type-system change that modifies an attribute's type. The new type system is not
 * consulted, so the verdict depends only on whether the change is a ModifyAttributeTypeChange.
 */
package com.calvitro.kernel.services.migration.validation.restriction;

import com.calvitro.kernel.services.migration.validation.MigrationValidationRestriction;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.ModifyAttributeTypeChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;

public class NoAttributeTypeModificationRestriction implements MigrationValidationRestriction {
	@Override
	public boolean isInvalid(final TypeSystemChange typeSystemChange, final TypeSystem newTypeSystem)
	{
		return typeSystemChange instanceof ModifyAttributeTypeChange;
	}
}
