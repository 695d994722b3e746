/*
 * Creates managed objects, either typed or as generic models. Each can be built from a type code
 * plus a target class, or from an existing entity record.
 */
package com.calvitro.kernel.services.persistence;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.EntityRecord;

public interface ManagedObjectFactory
{

	<T extends ManagedObject> T create(String typecode, Class<T> clazz);
	
	<T extends ManagedObject> T create(EntityRecord record);
	
	GenericManagedObject createGenericModel(final String typeCode, final Class<? extends ManagedObject> type);
	
	GenericManagedObject createGenericModel(final EntityRecord record);
}
