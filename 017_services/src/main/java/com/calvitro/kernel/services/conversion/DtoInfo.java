package com.calvitro.kernel.services.conversion;

import com.calvitro.kernel.api.ManagedObject;

import java.util.List;

/**
 * DTO's (Data transport objects) are object representations of database objects, which hold only data (attributes) and
 * no business logic. Basically they are data bags. EntityMapper has no knowledge about the attribute of the Dto so we
 * need to extract the information needed to complete the mapping from somewhere. This interface defines how this
 * information extraction should be done
 */
public interface DtoInfo
{
	/**
	 * 
	 * @return List<DtoAttributeDetails> Data transport objects attribute details
	 */
	public List<DtoAttributeDetails> getInfo(final Class<?> dtoClazz);

	/**
	 * 
	 * @return Generic Class Managed object class name which mirror the Dto class
	 */
	public <T extends ManagedObject> Class<T> getManagedObjectClass(final Class<?> dtoClazz);

	/**
	 * Get Data Transport Object class name based on Managed Object instance. Intended to return Data Transport Object
	 * name when custom mapping is in place i.e. M0 entity is DtoUser but mapping is CustomerMap then 'DtoCustomer' has to be
	 * returned
	 * 
	 * @return Generic Class Data Transport Object class name
	 */
	public <T> Class<T> getCustomMappingDtoClass(final Class<T> dtoClazz, ManagedObject managedObject);

	/**
	 * In case of custom mapping, we need to know Managed Object class before we instantiate it. E.g. in case of mapping
	 * between Dto User and M0 User we need to instantiate one of the User types. That type will for example be Dto User.
	 * The difference between this and getManagedObjectClass is the following: In case we are mapping between Dto User to
	 * Managed Object User, first method will return M0 customer class, while the second one will return M0 User. If there
	 * is no explicit POJO to POJO custom mapping for this specific type, then the result will be same
	 */
	public <T extends ManagedObject> Class<T> getCustomMappingMoClass(final Class<?> dtoClazz, Class<?> managedObjectClazz);
}
