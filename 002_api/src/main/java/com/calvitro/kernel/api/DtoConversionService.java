package com.calvitro.kernel.api;

import java.util.Collection;

/**
 * Copies data between DTOs and managed objects. The mapping is read from the annotations of the DTO classes
 * ({@link com.calvitro.kernel.api.annotations.ManagedObjectMapping} and the others in that package).
 */
public interface DtoConversionService
{
	/**
	 * Creates or loads the managed object the DTO maps to and copies the DTO's values into it.
	 */
	<T extends ManagedObject> T copyFromDto(Object dto);

	/**
	 * {@link #copyFromDto(Object)} for each DTO.
	 */
	<T extends ManagedObject, C extends Collection<T>> C copyFromDtos(Collection<?> dtos);

	/**
	 * Creates a DTO of the given class from the managed object.
	 */
	<DTO> DTO copyToDto(ManagedObject managedObject, Class<DTO> dtoClass);

	/**
	 * {@link #copyToDto(ManagedObject, Class)} for each managed object.
	 */
	<DTO> Collection<DTO> copyToDtos(Collection<? extends ManagedObject> managedObjects, Class<DTO> dtoClass);

	/**
	 * Loads the managed object with the given id, or creates it, as a setter-safe object.
	 */
	<T extends ManagedObject> T getOrCreateSetterSafe(String hybrisId, String typeCode);

	<T extends ManagedObject> T getOrCreateSetterSafe(String hybrisId, Class<T> moClazz);

	<T extends ManagedObject> T getOrCreateSetterSafe(HybrisId hybrisId);

	<T extends ManagedObject> T getOrCreateSetterSafe(HybrisId hybrisId, Class<T> moClazz);

	<T extends ManagedObject> T getOrCreateSetterSafe(String hybrisId);

	/**
	 * Loads the managed object with the given id.
	 */
	<T extends ManagedObject> T get(String hybrisId);
}
