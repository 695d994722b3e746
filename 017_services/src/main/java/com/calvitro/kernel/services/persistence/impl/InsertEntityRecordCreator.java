/*
 * Prepares and checks the values of a record for a new entity. prepareValues stamps the creation
 * and modification times and gives the type's version attribute a starting value of 1 when none
 * was supplied. validateValues rejects the map if any mandatory attribute of the type is null.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.exceptions.ValidationException;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.Date;
import java.util.Map;

public class InsertEntityRecordCreator extends EntityRecordCreator {
	
	private static final Long DEFAULT_INITIAL_VERSION = Long.valueOf(1);
	
	/**
	 * Constructor of the EntityRecordCreator.
	 *
	 * @param model the model, cannot be null
	 */
	InsertEntityRecordCreator(GenericManagedObject model, final String tenant, TypeSystem typeSystem) {
		super(model, tenant, typeSystem);
	}

	@Override
	protected void prepareValues(Map<String, Object> values) {
		// One Date instance is used for both fields, so on insert the creation time and the
		// modification time are equal.
		Date now = new Date();
		// set creation and modification time
		values.put(ManagedObject.CREATIONTIME.name(), now);
		values.put(ManagedObject.MODIFIEDTIME.name(), now);
		Attribute versionAttribute = getType().getVersionAttribute();
		// A version that was given explicitly is kept. Only a missing or null version gets the
		// default of 1.
		if (versionAttribute != null && values.get(versionAttribute.getName()) == null) {
			values.put(versionAttribute.getName(), DEFAULT_INITIAL_VERSION);
		}
	}
	
	
	@Override
	protected void validateValues(Map<String, Object> values) {
		for (Attribute attr : getType().getAttributes()) {
			// Map.get returns null both for an absent key and for a key mapped to null, so both
			// cases count as missing.
			if (attr.getModifierInfo().isMandatory() && values.get(attr.getName()) == null) {
				throw new ValidationException(
						"Mandatory attribute " + getTypeCode() + "." + attr.getName() + " has NULL value");
			}
		}
	}
	

}
