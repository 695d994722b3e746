/*
 * Rejects adding an attribute that is mandatory, has no default value and is not generated. Only
 * AddAttributeChange instances are examined, and any other change passes.
 */
package com.calvitro.kernel.services.migration.validation.restriction;

import com.calvitro.kernel.services.migration.validation.MigrationValidationRestriction;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.comparator.AddAttributeChange;
import com.calvitro.kernel.typesystem.comparator.TypeSystemChange;
import com.calvitro.kernel.typesystem.model.Attribute;

public class NoNewMandatoryAttributeWithoutDefValueRestriction implements MigrationValidationRestriction
{
	@Override
	public boolean isInvalid(final TypeSystemChange typeSystemChange, final TypeSystem newTypeSystem)
	{
		// The && short-circuits, so the cast runs only after the instanceof check has passed. The
		// added attribute's definition is looked up in the new type system.
		return isNewAttributeChange(typeSystemChange) && isNewAttributeInvalid((AddAttributeChange) typeSystemChange, newTypeSystem);
	}

	private boolean isNewAttributeChange(final TypeSystemChange typeSystemChange)
	{
		return typeSystemChange instanceof AddAttributeChange;
	}

	private boolean isNewAttributeInvalid(final AddAttributeChange addAttributeChange, final TypeSystem newTypeSystem)
	{
		final Attribute attribute = newTypeSystem.getManagedObjectType(addAttributeChange.getTypeCode())
				.getAttribute(addAttributeChange.getAttributeName());
		// Example: a mandatory, non-generated attribute with a null default is invalid, and giving
		// it a default or marking it generated makes it acceptable.
		return attribute.getModifierInfo().isMandatory() && attribute.getDefaultValue() == null && !attribute.getModifierInfo().isGenerated();
	}
}
