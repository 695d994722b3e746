/*
 * Checks managed object definitions that act as mixins and throws TypeSystemValidationException
 * with a code for the first rule broken. validateMixinDefinition checks a mixin on its own, and
 * validateBaseVsMixinDefinition compares the mixin with its base definition. Both take JaxbWrapper
 * arguments and pass each wrapper's extension into the message arguments.
 */
package com.calvitro.kernel.typesystem;

import com.calvitro.kernel.typesystem.builder.JaxbWrapper;
import com.calvitro.kernel.typesystem.xml.AttributeType;
import com.calvitro.kernel.typesystem.xml.AttributesType;
import com.calvitro.kernel.typesystem.xml.ManagedobjectType;
import com.calvitro.kernel.typesystem.xml.ModifiersType;

import org.apache.commons.lang.BooleanUtils;

/**
 * {@link ManagedobjectType} validator.
 */
public class DomainObjectTypeValidator {

	/**
	 * A mixin may not carry a persistence name, an extends clause or a primary key, and none of
	 * its attributes may be unique or mandatory. The checks run in that order and stop at the
	 * first hit. BooleanUtils.isTrue treats an unset flag as false, so an attribute that has
	 * modifiers but no unique value passes.
	 */
	public static void validateMixinDefinition(final JaxbWrapper<ManagedobjectType> type) {
		ManagedobjectType managedobjectType = type.getType();

		if (managedobjectType.getPersistence() != null && managedobjectType.getPersistence().getName() != null) {
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_PST_MIXIN, managedobjectType.getCode(),
					type.getExtension());
		}
		if (managedobjectType.getExtends() != null) {
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_EXT_MIXIN, managedobjectType.getCode(),
					type.getExtension());
		}
		if (managedobjectType.getPk() != null) {
			throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_PK_MIXIN, managedobjectType.getCode(),
					type.getExtension());
		}
		final AttributesType attributesType = managedobjectType.getAttributes();
		if (attributesType != null) {
			for (final AttributeType attributeType : attributesType.getAttribute()) {
				final ModifiersType attributeTypeModifiers = attributeType.getModifiers();
				if (attributeTypeModifiers != null) {
					if (BooleanUtils.isTrue(attributeTypeModifiers.isUnique())) {
						throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_ATTR_UNQ_MIXIN,
								attributeType.getName(), managedobjectType.getCode(), type.getExtension());
					}
					if (BooleanUtils.isTrue(attributeTypeModifiers.isMandatory())) {
						throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_ATTR_MND_MIXIN,
								attributeType.getName(), managedobjectType.getCode(), type.getExtension());
					}
				}
			}
		}

	}

	public static void validateBaseVsMixinDefinition(final JaxbWrapper<ManagedobjectType> baseType,
			final JaxbWrapper<ManagedobjectType> mixinType) {
		ManagedobjectType baseManagedobjectType = baseType.getType();
		ManagedobjectType mixinManagedobjectType = mixinType.getType();

		// base definition is property type
		if (BooleanUtils.isTrue(baseManagedobjectType.isProperties())) {
			if (BooleanUtils.isFalse(mixinManagedobjectType.isProperties())) {
				throw new TypeSystemValidationException(TypeSystemValidationException.CODE.MOB_PROP_MIXIN,
						baseManagedobjectType.getCode(), baseType.getExtension(), mixinType.getExtension());
			}
		}
	}
}
