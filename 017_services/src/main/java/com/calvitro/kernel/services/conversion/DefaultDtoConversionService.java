/*
 * Converts between managed objects and plain DTOs in both directions by reflection. The attribute
 * mapping list for each DTO class is built by dtoInfo and kept in the cache. Each public copy call
 * starts a fresh identity-keyed visited map, which the recursive mapToDto and mapFromDto calls
 * share, so shared or cyclic references within one graph map to a single target instance. Each
 * attribute is routed by its kind (nested path, reference, collection, map, localized, enum or
 * plain) to a handler that reads with one side's getter and writes with the other side's setter.
 * Going from a DTO, the target managed object is first found or created from a key taken from a
 * @PrimaryKey member, the type's natural key or a unique index, and is then wrapped in a
 * setter-safe proxy. afterPropertiesSet must run before any conversion, because it creates the
 * cache.
 */
package com.calvitro.kernel.services.conversion;

import static com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil.getGenericManagedObject;

import com.google.common.base.Defaults;
import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.DtoConversionService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.MappingDirection;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.UniqueIndexMultiple;
import com.calvitro.kernel.api.annotations.PrimaryKey;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PrimaryKeyUtils;
import com.calvitro.kernel.services.persistence.GenericManagedObject;
import com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.utils.ChangeAware;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Default implementation of {@link DtoConversionService}.
 */
@Deprecated
public class DefaultDtoConversionService implements DtoConversionService, InitializingBean, ApplicationContextAware
{

	private static final Logger LOG = LoggerFactory.getLogger(DefaultDtoConversionService.class);

	/**
	 * Resolves type codes and classes to managed object types. Natural key building, unique index
	 * lookups and choosing the class of each created proxy all depend on it.
	 */
	private TypeSystem typeSystem;
	/**
	 * Supplies the current tenant id, which goes into the entity record used to build natural
	 * keys.
	 */
	private TenantContextService tenantContext;
	/**
	 * Builds the attribute mapping list for a DTO class. It also picks the concrete DTO or managed
	 * object class for a declared class and a runtime object.
	 */
	private DtoInfo dtoInfo;
	/**
	 * Mapping lists keyed by DTO class. This is null until afterPropertiesSet runs, so a
	 * conversion started before that fails with a NullPointerException in getFromCache.
	 */
	private Map<Class<?>, List<DtoAttributeDetails>> cache;
	/**
	 * Loads stored managed objects by id or unique index and creates new ones. It is also handed
	 * to every setter-safe proxy this service builds.
	 */
	private PersistenceManager persistenceManager;
	/**
	 * Null until setApplicationContext is called.
	 */
	private ApplicationContext ctx;

	@Override
	public <T extends ManagedObject> T copyFromDto(final Object dto)
	{
		// The DTO's runtime class doubles as the declared class, which dtoInfo uses when it
		// chooses the managed object class. The visited map is local to this call.
		return mapFromDto(dto.getClass(), dto, new HashMap<Integer, Object>());
	}

	@Override
	public <T extends ManagedObject, C extends Collection<T>> C copyFromDtos(final Collection<?> dtos)
	{
		// The result type follows the input: a Set gives a HashSet, any other collection an
		// ArrayList. Each element is converted with its own visited map, so an object shared
		// between two elements is not recognised as the same one.
		final C result = (C) (dtos instanceof Set ? new HashSet<T>() : new ArrayList<T>());
		for (final Object dto : dtos)
		{
			final T managedObject = (T) copyFromDto(dto);
			result.add(managedObject);
		}
		return result;
	}

	@Override
	public <DTO> DTO copyToDto(final ManagedObject managedObject, final Class<DTO> dtoClass)
	{
		// A new visited map per call, so identity reuse only holds inside the graph reachable from
		// this one managed object.
		return mapToDto(managedObject, dtoClass, new HashMap<Integer, Object>());
	}

	@Override
	public <DTO> Collection<DTO> copyToDtos(final Collection<? extends ManagedObject> managedObjects, final Class<DTO> dtoClass)
	{
		// A Set input gives a HashSet, so DTOs that are equal by equals collapse into one entry;
		// any other input gives an ArrayList in iteration order.
		final Collection<DTO> result = managedObjects instanceof Set ? new HashSet<DTO>() : new ArrayList<DTO>();
		for (final ManagedObject managedObject : managedObjects)
		{
			final DTO dto = copyToDto(managedObject, dtoClass);
			result.add(dto);
		}
		return result;
	}

	@Override
	public void afterPropertiesSet()
	{
		// Synchronized so that concurrent conversions can read and fill the cache without
		// corrupting the map.
		this.cache = Collections.synchronizedMap(new HashMap<Class<?>, List<DtoAttributeDetails>>());
	}

	private List<DtoAttributeDetails> getFromCache(final Class<?> dtoClazz)
	{

		// The get and the put are not atomic together. Concurrent first requests for the same
		// class may each call dtoInfo.getInfo, and the last put is the one kept.
		List<DtoAttributeDetails> result = cache.get(dtoClazz);
		if (result == null)
		{
			result = dtoInfo.getInfo(dtoClazz);
			cache.put(dtoClazz, result);
		}
		return result;
	}

	private <T> T getVisited(final Map<Integer, Object> alreadyVisited, final Integer key)
	{
		// Unchecked cast to whatever the caller expects. In the to-DTO direction the map holds
		// DTOs; in the from-DTO direction it holds managed objects.
		return (T) alreadyVisited.get(key);
	}

	//using identity instead of equals prevents infinite recursion and handles correctly
	// the case when managed object does not implement hashcode
	private Integer getKey(final Object object)
	{
		return System.identityHashCode(object);
	}

	private <DTO> DTO mapToDto(final ManagedObject managedObject, final Class<DTO> dtoClass,
			final Map<Integer, Object> alreadyVisited)
	{

		// A null managed object maps to a null DTO, and no DTO instance is created.
		DTO value = null;
		if (managedObject != null)
		{
			final Integer key = getKey(managedObject);
			// A managed object already seen in this graph returns the same DTO instance, even if
			// that DTO is still being filled further up the call stack.
			if (alreadyVisited.containsKey(key))
			{
				value = getVisited(alreadyVisited, key);
			}
			else
			{
				// dtoInfo may choose a subclass of dtoClass for this managed object. That is why
				// the mapping list is fetched for value.getClass() and not for dtoClass.
				value = createDto(dtoClass, managedObject);
				// The DTO is registered before its attributes are filled. A cycle such as A to B
				// to A therefore reuses the partly built DTO instead of recursing without end.
				alreadyVisited.put(key, value);
				final List<DtoAttributeDetails> attributesMapping = getFromCache(value.getClass());
				for (final DtoAttributeDetails attributeDetails : attributesMapping)
				{
					if (!isMappingIgnored(attributeDetails, MappingDirection.TO_DTO))
					{
						// The kind checks run in this order, so an attribute that is flagged as
						// nested and also localized goes to the nested handler, which then
						// dispatches on the remaining flags itself.
						if (attributeDetails.isNested())
						{
							processNestedAttributesToDto(attributeDetails, managedObject, value, alreadyVisited);
						}
						else if (attributeDetails.isReference())
						{
							processReferenceToDto(attributeDetails, managedObject, value, alreadyVisited);
						}
						else if (attributeDetails.isCollectionReference())
						{
							processCollectionReferencesToDto(attributeDetails, managedObject, value, alreadyVisited);
						}
						else if (attributeDetails.isMapReference())
						{
							processMapReferencesToDto(attributeDetails, managedObject, value, alreadyVisited);
						}
						else if (attributeDetails.isLocalized())
						{
							processLocalizationsToDto(managedObject, value, attributeDetails);
						}
						else if (attributeDetails.isEnum())
						{
							convertMOEnumToDTO(managedObject, value, attributeDetails);
						}
						else if (attributeDetails.isOnetoOneMapping())
						{
							processBasicAttributesToDto(managedObject, value, attributeDetails);
						}
						else
						{
							// Reached when a mapping entry has none of the kind flags set.
							throw new ServiceException("Attribute: " + attributeDetails.getDtoAttributeName()
									+ " is not correctly initialized.");
						}
					}
				}
			}
		}

		return value;
	}

	private boolean isMappingIgnored(final DtoAttributeDetails attributeDetails, final MappingDirection direction)
	{
		// With no ignore direction set, the attribute maps both ways.
		if (attributeDetails.getIgnoreMappingDirection() == null)
		{
			return false;
		}

		// Worked cases: BOTH skips every call and NONE skips none. TO_DTO is skipped only when the
		// direction is TO_DTO, so copyToDto ignores the attribute while copyFromDto still maps it.
		// Any constant not listed counts as ignored.
		switch (attributeDetails.getIgnoreMappingDirection())
		{
			case BOTH:
				return true;
			case NONE:
				return false;
			case FROM_DTO:
			case TO_DTO:
				return direction == attributeDetails.getIgnoreMappingDirection();
			default:
				return true;
		}
	}

	private <T extends ManagedObject> T mapFromDto(final Class<?> managedObjectClass, final Object dto,
			final Map<Integer, Object> alreadyVisited)
	{
		T value = null;
		// A null DTO maps to null.
		if (dto != null)
		{
			// The mapping list is fetched before the visited check because createManagedObject
			// needs it to read the key attributes from the DTO.
			final List<DtoAttributeDetails> attributesMapping = getFromCache(dto.getClass());
			final Integer key = getKey(dto);
			// The same identity reuse as in mapToDto, so a DTO reachable twice yields one managed
			// object.
			if (alreadyVisited.containsKey(key))
			{
				value = (T) getVisited(alreadyVisited, key);
			}
			else
			{
				// The key is resolved here. The result may be an already stored object, and the
				// DTO's values are then written over its attributes below.
				value = (T) createManagedObject(managedObjectClass, dto, attributesMapping);
				// Registered before the attributes are processed, so DTO cycles resolve to this
				// instance.
				alreadyVisited.put(key, value);
				for (final DtoAttributeDetails attributeDetails : attributesMapping)
				{
					if (!isMappingIgnored(attributeDetails, MappingDirection.FROM_DTO))
					{
						// The same dispatch order as mapToDto, but the FROM_DTO ignore check
						// applies and the writes go to the managed object's setters.
						if (attributeDetails.isNested())
						{
							processNestedAttributesFromDto(attributeDetails, value, dto, alreadyVisited);
						}
						else if (attributeDetails.isReference())
						{
							processReferenceFromDto(attributeDetails, value, dto, alreadyVisited);
						}
						else if (attributeDetails.isCollectionReference())
						{
							processCollectionReferencesFromDto(attributeDetails, value, dto, alreadyVisited);
						}
						else if (attributeDetails.isMapReference())
						{
							processMapReferencesFromDto(attributeDetails, value, dto, alreadyVisited);
						}
						else if (attributeDetails.isLocalized())
						{
							processLocalizationsFromDto(value, dto, attributeDetails);
						}
						else if (attributeDetails.isEnum())
						{
							convertDTOToMOEnum(value, dto, attributeDetails);
						}
						else if (attributeDetails.isOnetoOneMapping())
						{
							processBasicAttributesFromDto(value, dto, attributeDetails);
						}
						else
						{
							throw new ServiceException("Attribute: " + attributeDetails.getDtoAttributeName()
									+ " is not correctly initialized.");
						}
					}
				}
			}
		}
		return value;
	}

	private <DTO> void processCollectionReferencesToDto(final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject, final Object dto, final Map<Integer, Object> alreadyVisited)
	{
		try
		{
			// Each element of the managed object's collection is converted to the DTO element
			// class through mapToDto with the shared visited map. An element repeated in the
			// collection therefore becomes the same DTO instance.
			final Collection<Object> objects = (Collection<Object>) attributeDetails.getManagedObjectGetMethod()
					.invoke(managedObject);
			Collection<Object> newCollection = null;
			// A null collection is written to the DTO as null, not as an empty collection.
			if (objects != null)
			{
				// The collection type follows the DTO getter's declared return type through
				// createCollection. For example, a List getter yields an ArrayList and a Set
				// getter a HashSet.
				newCollection = createCollection(attributeDetails.getDtoGetMethod().getReturnType());
				for (final Object object : objects)
				{
					final Object element = mapToDto((ManagedObject) object, attributeDetails.getDtoElementClazz(), alreadyVisited);
					newCollection.add(element);
				}
			}
			setDtoValue(dto, newCollection, attributeDetails, managedObject);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			// Reflection failures become a ServiceException naming the type code, the DTO class
			// and the attribute.
			throw new ServiceException("Error during processing reference attribute. The managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " , entityClass: " + dto.getClass().getName()
					+ " , dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}

	}

	private <DTO> void processMapReferencesToDto(final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject, final Object dto, final Map<Integer, Object> alreadyVisited)
	{
		try
		{
			final Map<Object, Object> objects = (Map<Object, Object>) attributeDetails.getManagedObjectGetMethod()
					.invoke(managedObject);
			Map<Object, Object> newMap = null;
			if (objects != null)
			{
				// The DTO map is always a HashMap, whatever map type the DTO property declares.
				newMap = new HashMap<Object, Object>();
				for (final Entry<Object, Object> entry : objects.entrySet())
				{
					Object newKey = entry.getKey();
					Object newValue = entry.getValue();
					// Keys and values are converted only when they are managed objects at runtime.
					// Anything else, such as String keys or Integer values, is copied as it is.
					if (entry.getKey() instanceof ManagedObject)
					{
						final ManagedObject mo = (ManagedObject) entry.getKey();
						newKey = mapToDto(mo, attributeDetails.getDtoKeyClazz(), alreadyVisited);
					}
					if (entry.getValue() instanceof ManagedObject)
					{
						final ManagedObject mo = (ManagedObject) entry.getValue();
						newValue = mapToDto(mo, attributeDetails.getDtoValueClazz(), alreadyVisited);
					}
					newMap.put(newKey, newValue);
				}
			}
			setDtoValue(dto, newMap, attributeDetails, managedObject);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error during processing reference attribute. The managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " , entityClass: " + dto.getClass().getName()
					+ " , dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}

	}

	private void processCollectionReferencesFromDto(final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject, final Object dto, final Map<Integer, Object> alreadyVisited)
	{

		try
		{
			// Each DTO element goes back through mapFromDto with the DTO element class as the
			// declared class, so elements are also resolved by key to stored or new managed
			// objects.
			final Collection<Object> objects = (Collection<Object>) attributeDetails.getDtoGetMethod().invoke(dto);
			Collection<Object> newCollection = null;
			// A null DTO collection sets the managed object's collection to null.
			if (objects != null)
			{
				// The collection type follows the managed object getter's return type, not the
				// DTO's.
				newCollection = createCollection(attributeDetails.getManagedObjectGetMethodReturnType());
				for (final Object object : objects)
				{
					final ManagedObject element = mapFromDto(attributeDetails.getDtoElementClazz(), object,
							alreadyVisited);
					newCollection.add(element);
				}
			}
			// The new collection replaces the whole managed object collection; it is not merged
			// with the existing elements.
			attributeDetails.getManagedObjectSetMethod().invoke(managedObject, newCollection);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error during processing reference attribute. The managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " , entityClass: " + dto.getClass().getName()
					+ " , dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}
	}

	private void processMapReferencesFromDto(final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject, final Object dto, final Map<Integer, Object> alreadyVisited)
	{

		try
		{
			final Map<Object, Object> objects = (Map<Object, Object>) attributeDetails.getDtoGetMethod().invoke(dto);
			Map<Object, Object> newMap = null;
			if (objects != null)
			{
				// Always a HashMap, whatever the managed object property declares.
				newMap = new HashMap<Object, Object>();
				for (final Entry<Object, Object> entry : objects.entrySet())
				{
					Object newKey = entry.getKey();
					Object newValue = entry.getValue();
					// Unlike the to-DTO direction, the choice is made on the declared managed
					// object key and value classes, so every key or value of such a map goes
					// through mapFromDto. For example, Map<Product,Integer> converts the keys and
					// copies the Integer values unchanged.
					if (ManagedObject.class.isAssignableFrom(attributeDetails.getManagedObjectKeyClazz()))
					{
						newKey = mapFromDto(attributeDetails.getDtoKeyClazz(), entry.getKey(), alreadyVisited);
					}
					if (ManagedObject.class.isAssignableFrom(attributeDetails.getManagedObjectValueClazz()))
					{
						newValue = mapFromDto(attributeDetails.getDtoValueClazz(), entry.getValue(), alreadyVisited);
					}
					newMap.put(newKey, newValue);
				}
			}
			// The new map replaces the whole map on the managed object.
			attributeDetails.getManagedObjectSetMethod().invoke(managedObject, newMap);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error during processing reference attribute. The managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " , entityClass: " + dto.getClass().getName()
					+ " , dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}
	}

	private void processReferenceFromDto(final DtoAttributeDetails attributeDetails, final ManagedObject managedObject,
			final Object dto, final Map<Integer, Object> alreadyVisited)
	{
		try
		{
			final Method getDtoMethod = attributeDetails.getDtoGetMethod();

			// The DTO getter's declared return type becomes the declared class, so dtoInfo can
			// still pick a custom managed object class.
			final Object subDto = getDtoMethod.invoke(dto);
			ManagedObject subManagedObject = null;
			if (subDto != null)
			{
				subManagedObject = mapFromDto(attributeDetails.getDtoGetMethod().getReturnType(), subDto, alreadyVisited);
			}
			// A null sub-DTO clears the reference on the managed object.
			attributeDetails.getManagedObjectSetMethod().invoke(managedObject, subManagedObject);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error during processing reference attribute. The managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " , entityClass: " + dto.getClass().getName()
					+ " , dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}
	}

	private <DTO> void processReferenceToDto(final DtoAttributeDetails attributeDetails, final ManagedObject managedObject,
			final Object dto, final Map<Integer, Object> alreadyVisited)
	{
		try
		{
			Object newDto = null;

			final Method getManagedObjectMethod = attributeDetails.getManagedObjectGetMethod();
			// A null reference is written to the DTO as null, and no nested DTO is created.
			final ManagedObject referenceObject = (ManagedObject) getManagedObjectMethod.invoke(managedObject);

			if (referenceObject != null)
			{
				// The DTO getter's declared return type is the target class; createDto may still
				// replace it with a custom subclass for this object.
				newDto = mapToDto(referenceObject, attributeDetails.getDtoGetMethod().getReturnType(), alreadyVisited);
			}

			setDtoValue(dto, newDto, attributeDetails, managedObject);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error during processing reference attribute. The managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " , entityClass: " + dto.getClass().getName()
					+ " , dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}

	}

	private <DTO> void processNestedAttributesToDto(final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject, final Object dto, final Map<Integer, Object> alreadyVisited)
	{
		// This is the getter chain from the root managed object to the leaf attribute. Each getter
		// is applied to the result of the previous one.
		final List<Method> getMethods = attributeDetails.getManagedObjectGetMethods();

		Object value = managedObject;
		// Holds the managed object that owns the leaf, meaning the last managed object reached
		// before the final getter.
		Object nestedManagedObject = null;

		for (final Iterator<Method> iterator = getMethods.iterator(); iterator.hasNext();)
		{
			try
			{
				final Method getMoMethod = iterator.next();
				value = getMoMethod.invoke(value);
				if (value != null)
				{
					// Worked example with getters [getAddress, getCity]. The first step yields the
					// address and more getters follow, so it becomes nestedManagedObject. The
					// second step yields the city string as value, and nothing more is recorded.
					if (value instanceof ManagedObject && iterator.hasNext())
					{
						nestedManagedObject = (ManagedObject) value;
					}
				}
				else
				{
					// A null before the leaf clears the owner, so nothing is written and the DTO
					// keeps its constructed value. A null leaf keeps the owner, so null or a
					// primitive default is written.
					if (iterator.hasNext())
					{
						nestedManagedObject = null;
					}
					break;
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Cannot obtain nested attribute value. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
			}
		}

		// in case the managed object is not null
		if (nestedManagedObject != null)
		{
			// The remaining kind flags decide how the leaf is copied. Each handler gets the owning
			// nested object instead of the root managed object.
			if (attributeDetails.isLocalized())
			{
				processLocalizationsToDto((ManagedObject) nestedManagedObject, dto, attributeDetails);
			}
			else if (attributeDetails.isReference())
			{
				processReferenceToDto(attributeDetails, (ManagedObject) nestedManagedObject, dto, alreadyVisited);
			}
			else if (attributeDetails.isCollectionReference())
			{
				processCollectionReferencesToDto(attributeDetails, (ManagedObject) nestedManagedObject, dto, alreadyVisited);
			}
			else if (attributeDetails.isMapReference())
			{
				processMapReferencesToDto(attributeDetails, (ManagedObject) nestedManagedObject, dto, alreadyVisited);
			}
			else if (attributeDetails.isEnum())
			{
				convertMOEnumToDTO((ManagedObject) nestedManagedObject, dto, attributeDetails);
			}
			else
			{
				try
				{
					// A null leaf for a primitive DTO property becomes that primitive's default,
					// such as 0 for int or false for boolean. Invoking a primitive setter with
					// null would throw IllegalArgumentException.
					if (attributeDetails.getDtoGetMethod().getReturnType().isPrimitive() && value == null)
					{
						value = Defaults.defaultValue(attributeDetails.getDtoGetMethod().getReturnType());
					}

					//set the value of the "last" attribute
					setDtoValue(dto, value, attributeDetails, managedObject);
				}
				catch (final IllegalArgumentException e)
				{
					throw new ServiceException("Cannot set nested attribute value " + value + " to "
							+ getGenericManagedObject(managedObject).getTypeCode() + "." + attributeDetails.getDtoAttributeName()
							+ " of type " + attributeDetails.getDtoGetMethod().getReturnType() + " | dto class: "
							+ dto.getClass().getName(), e);
				}
			}
		}
	}

	private void processNestedAttributesFromDto(final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject, final Object dto, final Map<Integer, Object> alreadyVisited)
	{
		// The DTO stores the nested value flat, under the leaf attribute, so a single getter read
		// is enough.
		Object value = null;
		try
		{
			// get the value of the "last" attribute - convention
			value = attributeDetails.getDtoGetMethod().invoke(dto);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Cannot get nested attribute value. Managed object type: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
					+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}

		// all set methods except the last one
		final List<Method> setMethods = new ArrayList<Method>(attributeDetails.getManagedObjectSetMethods());

		// last (leaf) attribute accessor method
		final Method lastSetMethod = setMethods.remove(setMethods.size() - 1);

		// Getters are used in step with the intermediate setters, so this list needs at least as
		// many entries as there are setters left after the leaf setter was removed.
		final List<Method> getMethods = attributeDetails.getManagedObjectGetMethods();

		final Iterator<Method> iterator = getMethods.iterator();

		// The object the next intermediate setter is applied to; it starts at the root and moves
		// one level down each step.
		Object enclosingManagedObject = managedObject;
		Object subManagedObject = null; // the last accesed one

		// all set methods except the last one
		for (final Method setMethod : setMethods)
		{
			try
			{
				final Method getMethod = iterator.next();
				subManagedObject = getMethod.invoke(enclosingManagedObject);
				final Class<?> managedObjectClazz = getMethod.getReturnType();
				// A missing intermediate object is created here. A null id makes
				// getOrCreateSetterSafe skip the lookup and create a new object typed by the
				// getter's return type simple name, which is then linked into its parent. For
				// example, a customer with no address gets a new address proxy via setAddress
				// before the city is written.
				if (subManagedObject == null)
				{
					final ManagedObject inputParameter = this.getOrCreateSetterSafe(null,
							managedObjectClazz.getSimpleName());
					setMethod.invoke(enclosingManagedObject, inputParameter);
					enclosingManagedObject = inputParameter;

				}
				else
				{
					enclosingManagedObject = subManagedObject;
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Cannot set nested attribute value. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
			}
		}

		// last (leaf) attribute accessor method
		if (subManagedObject == null)
		{
			// So lastSetMethod will be applied on enclosingManagedObject.
			subManagedObject = enclosingManagedObject;
		}

		// Here subManagedObject is the owner of the leaf: the existing or newly created last
		// intermediate object, or the root when the path has only the leaf setter.
		if (attributeDetails.isLocalized())
		{
			processLocalizationsFromDto((ManagedObject) subManagedObject, dto, attributeDetails);
		}
		else if (attributeDetails.isReference())
		{
			processReferenceFromDto(attributeDetails, (ManagedObject) subManagedObject, dto, alreadyVisited);
		}
		else if (attributeDetails.isCollectionReference())
		{
			processCollectionReferencesFromDto(attributeDetails, (ManagedObject) subManagedObject, dto, alreadyVisited);
		}
		else if (attributeDetails.isMapReference())
		{
			processMapReferencesFromDto(attributeDetails, (ManagedObject) subManagedObject, dto, alreadyVisited);
		}
		else if (attributeDetails.isEnum())
		{
			convertDTOToMOEnum((ManagedObject) subManagedObject, dto, attributeDetails);
		}
		else
		{
			try
			{
				// The DTO value is passed as it is. A null for a primitive setter parameter fails
				// inside invoke and is reported as a ServiceException.
				lastSetMethod.invoke(subManagedObject, value);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Cannot set nested attribute value. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
			}
		}
	}

	private void processBasicAttributesToDto(final ManagedObject managedObject, final Object dto,
			final DtoAttributeDetails attributeDetails)
	{
		Object value = null;
		try
		{
			value = attributeDetails.getManagedObjectGetMethod().invoke(managedObject);
		}
		catch (final IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error basic attributes(GET). Managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
					+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}
		// HybrisId values reach the DTO in string form, so the DTO setter for such an attribute
		// must accept a String.
		if (attributeDetails.isHybrisId() && value != null)
		{
			value = ((HybrisId) value).toString();
		}
		setDtoValue(dto, value, attributeDetails, managedObject);
	}

	private void setDtoValue(final Object dto, final Object value, final DtoAttributeDetails attributeDetails,
			final ManagedObject managedObject)
	{
		Object val = value;
		try
		{
			// A ChangeAware value is unwrapped first, so the DTO receives the result of unwrap()
			// and not the wrapper itself.
			if (val instanceof ChangeAware)
			{
				val = ((ChangeAware) value).unwrap();
			}
			attributeDetails.getDtoSetMethod().invoke(dto, val);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException("Error basic attributes(SET). Managed object typecode: "
					+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
					+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
		}
	}

	private void processBasicAttributesFromDto(final ManagedObject managedObject, final Object dto,
			final DtoAttributeDetails attributeDetails)
	{
		Object value = null;

		// An attribute with no managed object setter is skipped completely, and the managed object
		// keeps its value.
		if (!attributeDetails.getManagedObjectSetMethods().isEmpty())
		{
			try
			{
				value = attributeDetails.getDtoGetMethod().invoke(dto);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Error basic attributes(SET). Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
			}
			// The reverse of the to-DTO direction: the DTO's string is turned back into a
			// HybrisId. The cast assumes the DTO getter returns a String.
			if (attributeDetails.isHybrisId())
			{
				value = HybrisId.valueOf((String) value);
			}

			try
			{
				// Only the first setter in the list is used for a plain attribute.
				attributeDetails.getManagedObjectSetMethods().iterator().next().invoke(managedObject, value);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Error basic attributes(GET). Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | dto attribute name: " + attributeDetails.getDtoAttributeName(), e);
			}
		}
	}

	private Collection<Object> createCollection(final Class<?> collectionClazz)
	{
		// The Set check comes first, so any Set subtype such as SortedSet gets a HashSet. List
		// types and plain Collection both get an ArrayList.
		if (Set.class.isAssignableFrom(collectionClazz))
		{
			return new HashSet<Object>();
		}
		else if (List.class.isAssignableFrom(collectionClazz))
		{
			return new ArrayList<Object>();
		}
		else
		{
			// collection
			return new ArrayList<Object>();
		}
	}

	private void processLocalizationsToDto(final ManagedObject managedObject, final Object dto,
			final DtoAttributeDetails attributeDetails)
	{
		// A nested attribute uses the leaf attribute name, because for nested paths this handler
		// receives the owning nested object.
		final String attributeName = attributeDetails.isNested() ? attributeDetails.getNestedAttributeName()
				: attributeDetails.getManagedObjectAttributeName();
		try
		{
			// Values are read per locale from the generic managed object. A null result means the
			// attribute has no localized map, and the DTO property is left untouched.
			Map<Locale, Object> localizedNames = getLocalizedAttributeMap(managedObject, attributeName);
			if (localizedNames != null)
			{
				Map<Locale, Object> localizedString = null;
				final Class<?> returnType = attributeDetails.getDtoGetMethod().getReturnType();
				try
				{
					// An interface map type gets a HashMap; a concrete type is built with its
					// no-arg constructor. For example, a TreeMap property gets a new TreeMap.
					if (Map.class.isAssignableFrom(returnType))
					{
						localizedString = (Map<Locale, Object>) (returnType.isInterface() ? new HashMap<Locale, Object>()
								: returnType.newInstance());
					}
					else
					{
						throw new ServiceException(
								"Localization error. The return type of the localized attribute has to implement the Map interface."
										+ "return map type class: " + returnType);
					}
				}
				catch (final InstantiationException e)
				{
					throw new ServiceException("Localization error. Cannot instantiate dto map. Map class: " + returnType, e);
				}
				if (attributeDetails.isEnum())
				{
					// The second type argument of the DTO map picks the value form.
					// Map<Locale,String> stores enum constant names, and Map<Locale,SomeEnum>
					// converts each value by name to SomeEnum. A raw Map or any other value type
					// is rejected.
					final Type type = attributeDetails.getDtoGetMethod().getGenericReturnType();
					Class<?> enumClazz = null;
					if (type instanceof ParameterizedType)
					{
						final Type[] args = ((ParameterizedType) type).getActualTypeArguments();
						if ((Class<?>) args[1] != String.class)
						{
							if (Enum.class.isAssignableFrom((Class<?>) args[1]))
							{
								enumClazz = (Class<?>) args[1];
							}
							else
							{
								throw new ServiceException("Wrong  map element class: " + ((Class<?>) args[1]).getName()
										+ " Only String and Enum allowed.");
							}
						}
					}
					else
					{
						throw new ServiceException("Cannot get map element class.");
					}
					// enumClazz stays null for String values, which convertEnumToStringOrEnum
					// takes as a request to write constant names.
					localizedNames = convertEnumToStringOrEnum(localizedNames, (Class) enumClazz);
				}
				// Copying into the new instance keeps the map type that the DTO property declares.
				localizedString.putAll(localizedNames);

				setDtoValue(dto, localizedString, attributeDetails, managedObject);
			}
		}
		catch (final SecurityException | IllegalArgumentException | IllegalAccessException e)
		{
			throw new ServiceException(
					"Localization error. Managed object typecode: " + getGenericManagedObject(managedObject).getTypeCode()
							+ " | dto class: " + dto.getClass().getName() + " | managed object attribute name: " + attributeName,
					e);
		}
	}

	private void processLocalizationsFromDto(final ManagedObject managedObject, final Object dto,
			final DtoAttributeDetails attributeDetails)
	{
		final String attributeName = attributeDetails.isNested() ? attributeDetails.getNestedAttributeName()
				: attributeDetails.getManagedObjectAttributeName();
		try
		{
			// The DTO map is read directly. A null or empty map makes setLocalizedAttribute clear
			// every stored locale.
			Map<Locale, Object> localizedNames = (Map<Locale, Object>) attributeDetails.getDtoGetMethod().invoke(dto);

			if (attributeDetails.isEnum())
			{
				final Method getMoMethod = attributeDetails.getManagedObjectGetMethod();
				// For enum attributes, the target enum is the managed object getter's return type.
				// String and enum values are both mapped onto it by constant name.
				localizedNames = convertStringOrEnumToEnum(localizedNames, (Class) getMoMethod.getReturnType());
			}

			setLocalizedAttribute(managedObject, attributeName, localizedNames);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException(
					"Localization error. Managed object typecode: " + getGenericManagedObject(managedObject).getTypeCode()
							+ " | dto class: " + dto.getClass().getName() + " | managed object attribute name: " + attributeName,
					e);
		}
	}

	private <T extends Enum<T>> Map<Locale, Object> convertStringOrEnumToEnum(final Map<Locale, Object> input,
			final Class<T> targetEnumClazz)
	{
		if (input == null)
		{
			// A null map passes through as null, which setLocalizedAttribute treats as clearing
			// all locales.
			return null;
		}

		final Map<Locale, Object> result = new HashMap<>();

		for (final Entry<Locale, Object> localeObjectEntry : input.entrySet())
		{
			final Object value = localeObjectEntry.getValue();
			Enum<T> newValue = null;
			// Worked example: both "RED" and OtherColor.RED become TargetColor.RED. A name with no
			// matching constant makes Enum.valueOf throw IllegalArgumentException, which the
			// caller wraps in a ServiceException.
			if (value instanceof String)
			{
				newValue = Enum.valueOf(targetEnumClazz, (String) value);
			}
			else if (value instanceof Enum)
			{
				final Enum<T> e = (Enum<T>) value;
				newValue = Enum.valueOf(targetEnumClazz, e.name());
			}
			else
			{
				// Any value that is neither a String nor an enum stops the conversion; the caller
				// wraps this as a localization ServiceException.
				throw new IllegalArgumentException(
						"The " + value.getClass().getName() + " class is not allowed as a map element.");
			}
			result.put(localeObjectEntry.getKey(), newValue);
		}

		return result;
	}

	private <T extends Enum<T>> Map<Locale, Object> convertEnumToStringOrEnum(final Map<Locale, Object> input,
			final Class<T> targetEnumClazz)
	{
		if (input == null)
		{
			return null;
		}

		final Map<Locale, Object> result = new HashMap<>();

		for (final Entry<Locale, Object> localeObjectEntry : input.entrySet())
		{
			// Values are cast to enums, as read from an enum-typed localized attribute on the
			// managed object.
			final Enum<T> value = (Enum<T>) localeObjectEntry.getValue();
			Object newValue = null;

			// A null target class means the DTO map holds Strings, so the constant name is stored,
			// e.g. Color.RED becomes "RED".
			if (targetEnumClazz == null) // string
			{
				newValue = value.name();
			}
			else
			// enum
			{
				newValue = Enum.valueOf(targetEnumClazz, value.name());
			}
			result.put(localeObjectEntry.getKey(), newValue);
		}

		return result;
	}

	private <T extends Enum<T>> void convertMOEnumToDTO(final ManagedObject managedObject, final Object dto,
			final DtoAttributeDetails attributeDetails)
	{
		final Method moGetMethod = attributeDetails.getManagedObjectGetMethod();
		final Method dtoSetMethod = attributeDetails.getDtoSetMethod();
		final Method dtoGetMethod = attributeDetails.getDtoGetMethod();

		// enumString marks a DTO property that holds the constant's name as a String rather than
		// an enum value.
		if (attributeDetails.isEnumString())
		{
			try
			{
				final Enum<T> moEnumValue = (Enum<T>) moGetMethod.invoke(managedObject);
				if (moEnumValue != null)
				{
					dtoSetMethod.invoke(dto, moEnumValue.name());
				}
				else
				{
					// The null is wrapped in a one-element array so that Method.invoke passes a
					// single null argument; a bare null array would be read as no arguments at
					// all.
					dtoSetMethod.invoke(dto, new Object[]
					{ null });
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Enum converter error. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | managed object get method: " + moGetMethod.getName() + " | dto set method: " + dtoSetMethod.getName(),
						e);
			}
		}
		else
		{
			try
			{
				final Enum<T> moEnumValue = (Enum<T>) moGetMethod.invoke(managedObject);

				if (moEnumValue != null)
				{
					// The DTO enum type is the DTO getter's return type and is matched by name;
					// e.g. MoStatus.ACTIVE becomes DtoStatus.ACTIVE. A DTO enum without that name
					// causes an IllegalArgumentException, reported as a ServiceException.
					final Class<T> returnType = (Class<T>) dtoGetMethod.getReturnType();
					dtoSetMethod.invoke(dto, Enum.valueOf(returnType, moEnumValue.name()));
				}
				else
				{
					dtoSetMethod.invoke(dto, new Object[]
					{ null });
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Enum MO to DTO converter error. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | managed object get method: " + moGetMethod.getName() + " | dto set method: " + dtoSetMethod.getName(),
						e);
			}
		}
	}

	private <T extends Enum<T>> void convertDTOToMOEnum(final ManagedObject managedObject, final Object dto,
			final DtoAttributeDetails attributeDetails)
	{
		final Method moSetMethod = attributeDetails.getManagedObjectSetMethod();
		final Method dtoGetMethod = attributeDetails.getDtoGetMethod();

		if (attributeDetails.isEnumString())
		{
			try
			{
				final String dtoEnumValue = (String) dtoGetMethod.invoke(dto);
				if (dtoEnumValue != null)
				{
					// The string must equal a constant name of the managed object enum exactly,
					// including case; otherwise Enum.valueOf fails and the failure is wrapped
					// below.
					final Class<T> returnType = (Class<T>) attributeDetails.getManagedObjectGetMethodReturnType();
					moSetMethod.invoke(managedObject, Enum.valueOf(returnType, dtoEnumValue));
				}
				else
				{
					moSetMethod.invoke(managedObject, new Object[]
					{ null });
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Enum DTO to MO converter error. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | managed object set method: " + moSetMethod.getName() + " | dto get method: " + dtoGetMethod.getName(),
						e);
			}
		}
		else
		{
			try
			{
				final Enum<T> dtoEnumValue = (Enum<T>) dtoGetMethod.invoke(dto);
				if (dtoEnumValue != null)
				{
					// The managed object enum type is taken from its getter's return type, and the
					// DTO constant is matched to it by name.
					final Class<T> returnType = (Class<T>) attributeDetails.getManagedObjectGetMethodReturnType();
					moSetMethod.invoke(
							managedObject,
							Enum.valueOf(returnType, dtoEnumValue.name()));
				}
				else
				{
					moSetMethod.invoke(managedObject, new Object[]
					{ null });
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new ServiceException("Enum DTO to MO converter error. Managed object typecode: "
						+ getGenericManagedObject(managedObject).getTypeCode() + " | dto class: " + dto.getClass().getName()
						+ " | managed object set method: " + moSetMethod.getName() + " | dto get method: " + dtoGetMethod.getName(),
						e);
			}
		}
	}

	private <T> T createDto(final Class<T> dtoClazz)
	{
		try
		{
			// Needs an accessible no-arg constructor. Class.newInstance also passes on any
			// exception that the constructor itself throws.
			return dtoClazz.newInstance();
		}
		catch (final InstantiationException | IllegalAccessException e)
		{
			throw new ServiceException("Dto creation error. Cannot instantiate class: " + dtoClazz.getName(), e);
		}
	}

	private <T> T createDto(final Class<T> dtoClazz, final ManagedObject mo)
	{
		// dtoInfo may substitute another DTO class for this managed object before instantiation.
		return createDto(dtoInfo.getCustomMappingDtoClass(dtoClazz, mo));
	}

	private <T extends ManagedObject> T createManagedObject(final Class<?> dtoDeclaredClazz, final Object dto,
			final List<DtoAttributeDetails> attributesMapping)
	{
		// The managed object class is chosen from the declared class together with the DTO's
		// runtime class.
		final Class<T> moClazz = dtoInfo.getCustomMappingMoClass(dtoDeclaredClazz, dto.getClass());

		// create PK
		final String typeCode = typeSystem.getManagedObjectType(moClazz).getTypeCode();
		final Object primaryKeyValue = getPrimaryKeyValue(dto, typeCode, attributesMapping);

		// There are three outcomes. A HybrisId loads the stored object or creates one. A
		// ManagedObject (a unique-index match without an id) is wrapped directly. Anything else,
		// including null, is handled as a String id.
		if (primaryKeyValue instanceof HybrisId)
		{
			return (T) getOrCreateSetterSafe((HybrisId) primaryKeyValue);
		}
		else if (primaryKeyValue instanceof ManagedObject)
		{
			return ManagedObjectUtil.createSetterSafeProxy(moClazz,
					ManagedObjectUtil.getGenericManagedObject((ManagedObject) primaryKeyValue), typeSystem, persistenceManager, ctx);
		}

		return (T) getOrCreateSetterSafe((String) primaryKeyValue, typeCode);
	}

	private Object getPrimaryKeyValue(final Object source, final String typeCode,
			final List<DtoAttributeDetails> attributesMapping)
	{
		final AccessibleObject primaryKeyAccessor = getPrimaryKeyAccessor(source);
		Class<?> pkClazz = null;
		Object pkValue = null;
		if (primaryKeyAccessor != null)
		{
			// When the annotation is on a setter, the matching getter is looked up and read; an
			// annotated getter is read directly.
			if (primaryKeyAccessor instanceof Method)
			{
				final Method method = (Method) primaryKeyAccessor;
				final Method getMethod = getGetterMethod(method, source.getClass());
				pkClazz = getMethod.getReturnType();
				pkValue = getMethodValue(getMethod, source);
			}
			else
			{
				final Field field = (Field) primaryKeyAccessor;
				pkClazz = field.getType();
				pkValue = getFieldValue(field, source);
			}
			// Only String keys are accepted. A non-null value is converted to a HybrisId below.
			if (pkClazz != String.class)
			{
				throw new ServiceException("Managed object creation error. PrimaryKey field has wrong type: " + pkClazz.getName()
						+ ". Only String is allowed");
			}
			if (pkValue != null)
			{
				pkValue = HybrisId.valueOf((String) pkValue);
				if (LOG.isTraceEnabled())
				{
					LOG.trace("Got primaryKey from getter or field : " + pkValue);
				}
			}
		}
		// The explicit key is passed along so that a natural key which differs from it raises a
		// ServiceException.
		final Object naturalPkValue = getNautralPkValue(source, typeCode, attributesMapping, (HybrisId) pkValue);
		// ObjectUtils.NULL marks a natural key that was computed but has no stored object, and it
		// never becomes pkValue. An explicit key always wins; the natural key is used only when no
		// explicit key is present.
		if (naturalPkValue != null && naturalPkValue != ObjectUtils.NULL)
		{
			if (pkValue == null)
			{
				pkValue = naturalPkValue;
				if (LOG.isTraceEnabled())
				{
					LOG.trace("Got primaryKey from pk natural attributes : " + pkValue);
				}
			}
		}
		Object uniqueIndexPkValue = null;
		// The unique index search runs only when there is no explicit key and no natural key
		// result. A NULL marker blocks it, so a DTO with a complete but unstored natural key
		// returns its explicit key, or null.
		if (pkValue == null && naturalPkValue == null)
		{
			uniqueIndexPkValue = getPkByUniqueIndex(source, typeCode, attributesMapping, (HybrisId) pkValue);
			if (uniqueIndexPkValue != null && uniqueIndexPkValue != ObjectUtils.NULL)
			{
				pkValue = uniqueIndexPkValue;
				if (LOG.isTraceEnabled())
				{
					LOG.trace("Got primaryKey from unique index : " + pkValue);
				}
			}
		}
		// The error is raised only when no annotated member exists and neither lookup gave
		// anything. An annotated key that is null, with no other match, returns null instead.
		if (pkValue == null && primaryKeyAccessor == null && naturalPkValue == null && uniqueIndexPkValue == null)
		{
			throw new ServiceException("The @PrimaryKey annotation not found neither natural key nor unique index.");
		}
		return pkValue;
	}

	private Object getNautralPkValue(final Object source, final String typeCode,
			final List<DtoAttributeDetails> attributesMapping, final HybrisId orgPk)
	{
		Object pkValue = null;
		final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);
		final Collection<Attribute> naturalPrimaryKey = managedObjectType.getNaturalPrimaryKey();
		// A type with no natural key returns null, which lets the unique index search run.
		if (naturalPrimaryKey != null && !naturalPrimaryKey.isEmpty())
		{
			// valuesMap is null when any natural key attribute is missing from the DTO.
			final Map<String, Object> valuesMap = getNaturalKeysAttributes(source, attributesMapping, naturalPrimaryKey);

			if (valuesMap != null)
			{
				final String tenantId = tenantContext.getCurrentTenant();
				// The tenant id goes into the record, so the same attribute values can give
				// different keys for different tenants.
				pkValue = PrimaryKeyUtils.createNaturalKey(managedObjectType, new EntityRecord(tenantId, typeCode, valuesMap));
				if (pkValue != null)
				{
					// If the DTO carries an explicit key that differs from the computed one, a
					// ServiceException is thrown before any lookup.
					checkPkMatch(orgPk, pkValue);
					try
					{
						// The lookup only checks that the object exists; on success the computed
						// key itself is returned.
						persistenceManager.get((HybrisId) pkValue);
					}
					catch (final ManagedObjectNotFoundException e)
					{
						// no stored object for the natural key
						pkValue = ObjectUtils.NULL;
					}
				}
			}
		}
		return pkValue;
	}

	private Object getPkByUniqueIndex(final Object source, final String typeCode,
			final List<DtoAttributeDetails> attributesMapping, final HybrisId orgPk)
	{
		Object pkValue = null;
		final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);
		final List<Index> indexes = managedObjectType.getPersistenceInfo().getIndexes();
		for (final Index index : indexes)
		{
			// Non-unique indexes are skipped. Unique indexes are tried in declared order, and the
			// first one that returns an object wins.
			if (!index.isUnique())
			{
				continue;
			}
			// When any index value is missing from the DTO, getUniqueIndexAttributes returns null,
			// getByIndex returns null and the next index is tried.
			final ManagedObject mo = getByIndex(index, managedObjectType.getClazz(),
					getUniqueIndexAttributes(source, attributesMapping, index));
			if (mo != null)
			{
				// An object with an id yields that HybrisId. An object without one, such as one
				// just created by getByIndex, is returned itself and then wrapped directly by
				// createManagedObject.
				pkValue = mo.getId() == null ? mo : mo.getId();
				checkPkMatch(orgPk, pkValue);
				break;
			}
		}
		return pkValue;
	}

	private void checkPkMatch(final HybrisId orgPk, final Object pkValue)
	{
		// The keys are compared only when both are present and the computed one is a HybrisId; a
		// ManagedObject value is never compared.
		if (orgPk != null && pkValue != null)
		{
			if (pkValue instanceof HybrisId && !orgPk.equals(pkValue))
			{
				throw new ServiceException("Provided and calculated keys mismatch : " + orgPk + " != " + pkValue);
			}
		}
	}

	private AccessibleObject getPrimaryKeyAccessor(final Object source)
	{
		final List<AccessibleObject> primaryKeyAccessors = new ArrayList<>();
		// Fields are collected from every class in the hierarchy, private ones included.
		// setAccessible lets getFieldValue read them later.
		for (Class<?> clazz = source.getClass(); clazz != null; clazz = clazz.getSuperclass())
		{
			for (final Field field : clazz.getDeclaredFields())
			{
				final PrimaryKey primarykey = field.getAnnotation(PrimaryKey.class);
				if (primarykey != null)
				{
					field.setAccessible(true);
					primaryKeyAccessors.add(field);
				}
			}
		}
		// getMethods covers only public methods, but inherited ones are included.
		for (final Method method : source.getClass().getMethods())
		{
			final PrimaryKey primarykey = method.getAnnotation(PrimaryKey.class);
			if (primarykey != null)
			{
				primaryKeyAccessors.add(method);
			}
		}
		// An annotated field and an annotated method count as two. For example, annotating both
		// the code field and getCode() throws.
		if (primaryKeyAccessors.size() > 1)
		{
			throw new ServiceException("More than one allowed @PrimaryKey annotation.");
		}
		return primaryKeyAccessors.isEmpty() ? null : primaryKeyAccessors.get(0);
	}

	private ManagedObject getByIndex(final Index index, final Class<?> clazz, final Object[] params)
	{
		ManagedObject mo = null;
		// With null or empty parameters, no lookup happens and null is returned.
		if (params != null && params.length > 0)
		{
			// Guava throws IllegalArgumentException when the number of values differs from the
			// number of index attributes.
			Preconditions.checkArgument(params.length == index.getAttributes().size());
			try
			{
				mo = persistenceManager.getByIndex(new UniqueIndexMultiple(index.getName(), (Class<ManagedObject>) clazz), params);
			}
			catch (final ManagedObjectNotFoundException e)
			{
				// When no stored object matches, a new managed object of the class is created and
				// returned; if creation fails, the result is null.
				try
				{
					mo = persistenceManager.create((Class<ManagedObject>) clazz);
				}
				catch (final Exception ex)
				{
					mo = null;
				}
			}
		}
		return mo;
	}

	private Object[] getUniqueIndexAttributes(final Object source, final List<DtoAttributeDetails> attributesMapping,
			final Index index)
	{
		final List<IndexAttribute> attributes = index.getAttributes();
		final Set<String> attrNames = new HashSet<>();
		for (final IndexAttribute indexAttribute : attributes)
		{
			attrNames.add(indexAttribute.getAttributeName());
		}
		final Map<String, Object> valuesMap = extractValues(source, attributesMapping, attrNames);
		// Values are ordered like the index attributes, which is the parameter order getByIndex
		// passes on.
		final Object[] values = new Object[attributes.size()];
		for (int i = 0; i < attributes.size(); i++)
		{
			final String name = attributes.get(i).getAttribute().getName();
			final Object value = valuesMap.get(name);
			// A single missing value disables this index for the DTO by returning null.
			if (value == null)
			{
				return null;
			}
			values[i] = value;
		}
		return values;
	}

	private Map<String, Object> getNaturalKeysAttributes(final Object source,
			final List<DtoAttributeDetails> attributesMapping, final Collection<Attribute> naturalPrimaryKey)
	{
		final Set<String> attrNames = new HashSet<>();
		for (final Attribute attribute : naturalPrimaryKey)
		{
			attrNames.add(attribute.getName());
		}
		final Map<String, Object> valuesMap = extractValues(source, attributesMapping, attrNames);
		// All or nothing: if any natural key attribute has no value, the whole map is dropped.
		for (final Attribute attribute : naturalPrimaryKey)
		{
			if (valuesMap.get(attribute.getName()) == null)
			{
				return null;
			}
		}
		return valuesMap;
	}

	private Map<String, Object> extractValues(final Object source, final List<DtoAttributeDetails> attributesMapping,
			final Set<String> attrNames)
	{
		final Map<String, Object> valuesMap = new HashMap<>();
		for (final DtoAttributeDetails dtoAttributeDetails : attributesMapping)
		{
			try
			{
				// Only DTO attributes whose managed object name was requested are read; a null
				// attrNames reads them all.
				if (attrNames != null && !attrNames.contains(dtoAttributeDetails.getManagedObjectAttributeName()))
				{
					continue;
				}
				// Commons BeanUtils.getProperty returns the property converted to a String, so key
				// values reach the natural key and index lookups as strings. Each value is read by
				// its DTO name and stored under its managed object name.
				valuesMap.put(dtoAttributeDetails.getManagedObjectAttributeName(),
						BeanUtils.getProperty(source, dtoAttributeDetails.getDtoAttributeName()));
			}
			catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
			{
				throw new ServiceException(
						"Unable to access DTO attribute " + dtoAttributeDetails.getDtoAttributeName() + " of " + source.getClass(),
						e);
			}
		}
		return valuesMap;
	}

	private Object getFieldValue(final Field field, final Object source)
	{
		try
		{
			// The field was made accessible in getPrimaryKeyAccessor, so private fields can be
			// read here.
			return field.get(source);
		}
		catch (IllegalArgumentException | IllegalAccessException e)
		{
			throw new ServiceException("Error during getting field: " + field.getName() + " from: " + source.getClass().getName(),
					e);
		}
	}

	private Method getGetterMethod(final Method method, final Class<?> clazz)
	{
		Method getMethod = method;
		// For example, @PrimaryKey on setCode leads to getCode, then isCode, each looked up
		// without parameters. Any name not starting with set is used unchanged.
		if (method.getName().startsWith("set"))
		{
			final String baseMethodName = method.getName().substring(3);
			getMethod = org.springframework.beans.BeanUtils.findMethod(clazz, "get" + baseMethodName, new Class[] {});
			if (getMethod == null)
			{
				getMethod = org.springframework.beans.BeanUtils.findMethod(clazz, "is" + baseMethodName, new Class[] {});
				if (getMethod == null)
				{

					throw new ServiceException(
							"Error during getting methods: get/is" + baseMethodName + " from: " + clazz.getName());
				}
			}
		}
		return getMethod;
	}

	private Object getMethodValue(final Method getMethod, final Object source)
	{
		try
		{
			// Reflection failures are wrapped in a ServiceException naming the getter and the
			// source class.
			return getMethod.invoke(source);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			throw new ServiceException(
					"Error during getting value of the methods: " + getMethod.getName() + " from: " + source.getClass().getName(),
					e);
		}
	}

	public <T extends ManagedObject> Map<Locale, Object> getLocalizedAttributeMap(final T mo, final String attribute)
	{
		// A null managed object gives null.
		if (mo != null)
		{
			final GenericManagedObject gmo = getGenericManagedObject(mo);
			// With no localized map for the attribute, null is returned so that callers leave the
			// DTO untouched.
			if (gmo.getLocalizedAttribute(attribute) == null)
			{
				return null;
			}
			final Map<Locale, Object> result = new HashMap<Locale, Object>();
			// A fresh map with one entry per stored locale. For example, stored en and de values
			// give two entries, each read through getAttribute(attribute, locale).
			for (final Locale locale : gmo.getLocalizedAttribute(attribute).keySet())
			{
				result.put(locale, gmo.getAttribute(attribute, locale));
			}
			return result;
		}
		return null;
	}

	public <T extends ManagedObject> void setLocalizedAttribute(final T mo, final String attribute,
			final Map<?, Object> localizedMap)
	{
		final GenericManagedObject gmo = getGenericManagedObject(mo);

		// A null or empty input clears each stored locale by setting its value to null.
		if (localizedMap == null || localizedMap.isEmpty())
		{ // clear all localized values
			final Map<Locale, Object> map = gmo.getLocalizedAttribute(attribute);

			if (map != null)
			{
				for (final Locale locale : map.keySet())
				{
					gmo.setAttribute(attribute, null, locale);
				}
			}
		}
		else
		{
			// Only locales present in the input are written; stored locales missing from a
			// non-empty input keep their values.
			for (final Object entry : localizedMap.entrySet())
			{

				Locale locale;
				String value;
				if (((Map.Entry<?, String>) entry).getKey() instanceof Locale)
				{
					locale = (Locale) ((Entry<?, String>) entry).getKey();
				}
				else
				{
					// A key that is not a Locale is turned into one through its toString value as
					// the language, e.g. "de" becomes new Locale("de").
					locale = new Locale(((Entry<?, String>) entry).getKey().toString());
				}
				value = ((Entry<?, String>) entry).getValue();
				final Object orgValue = gmo.getAttribute(attribute, locale);
				// update only changed values
				if ((orgValue == null && value != null) || (orgValue != null && !orgValue.equals(value)))
				{
					gmo.setAttribute(attribute, value, locale);
				}
			}
		}
	}

	@Override
	public <T extends ManagedObject> T getOrCreateSetterSafe(final String hybrisId, final String typeCode)
	{
		// The type code is resolved to its managed object class, and the call is delegated to the
		// class-based overload.
		final Class<T> moClazz = (Class<T>) typeSystem.getManagedObjectType(typeCode).getClazz();
		return getOrCreateSetterSafe(hybrisId, moClazz);
	}

	@Override
	public <T extends ManagedObject> T getOrCreateSetterSafe(final String hybrisId, final Class<T> moClazz)
	{
		HybrisId id = null;
		try
		{
			// Any exception from parsing is rethrown as ManagedObjectNotFoundException, so to
			// callers a malformed id looks like a missing object.
			id = HybrisId.valueOf(hybrisId);
		}
		catch (final Exception e)
		{
			throw new ManagedObjectNotFoundException("Unable to convert to hybrisId " + hybrisId, e);
		}
		return getOrCreateSetterSafe(id, moClazz);
	}

	@Override
	public <T extends ManagedObject> T getOrCreateSetterSafe(final HybrisId hybrisId)
	{
		// The class comes from the id's own type code.
		return getOrCreateSetterSafe(hybrisId, (Class<T>) typeSystem.getManagedObjectType(hybrisId.getTypeCode()).getClazz());
	}

	@Override
	public <T extends ManagedObject> T getOrCreateSetterSafe(final HybrisId hybrisId, final Class<T> moClazz)
	{
		ManagedObject mo = null;
		// A null id skips the lookup, so a new object is always created.
		if (hybrisId != null)
		{
			try
			{
				mo = persistenceManager.get(hybrisId);
			}
			catch (final ManagedObjectNotFoundException e)
			{
				// no stored object for the id: created below
			}
		}
		if (mo == null)
		{
			// Created when there is no id or no stored object for it.
			mo = persistenceManager.create(moClazz);
		}
		// Whether loaded or created, the caller gets a setter-safe proxy of moClazz over the
		// generic managed object. The proxy shares this service's type system, persistence manager
		// and application context.
		return ManagedObjectUtil.createSetterSafeProxy(moClazz, ManagedObjectUtil.getGenericManagedObject(mo), typeSystem,
				persistenceManager, ctx);
	}

	/**
	 * @param typeSystem
	 *           the typeSystem to set
	 */
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	/**
	 * @param dtoInfo
	 *           the dtoInfo to set
	 */
	public void setDtoInfo(final DtoInfo dtoInfo)
	{
		this.dtoInfo = dtoInfo;
	}

	/**
	 * @param persistenceManager
	 *           the persistenceManager to set
	 */
	public void setPersistenceManager(final PersistenceManager persistenceManager)
	{
		this.persistenceManager = persistenceManager;
	}

	@Override
	public <T extends ManagedObject> T getOrCreateSetterSafe(final String hybrisId)
	{
		// The id is parsed here only for its type code and is parsed again by the two-String
		// overload. A parse failure at this point propagates as it is, not as
		// ManagedObjectNotFoundException.
		final HybrisId id = HybrisId.valueOf(hybrisId);
		return (T) getOrCreateSetterSafe(hybrisId, id.getTypeCode());
	}

	@Override
	public <T extends ManagedObject> T get(final String hybrisId)
	{
		final HybrisId id = HybrisId.valueOf(hybrisId);
		final Class<T> modelClass = (Class<T>) typeSystem.getManagedObjectType(id.getTypeCode()).getClazz();
		// Unlike getOrCreateSetterSafe, there is no creation fallback: a
		// ManagedObjectNotFoundException from the lookup reaches the caller.
		final ManagedObject mo = persistenceManager.get(id);
		return ManagedObjectUtil.createSetterSafeProxy(modelClass, ManagedObjectUtil.getGenericManagedObject(mo), typeSystem,
				persistenceManager, ctx);
	}

	/**
	 * @param tenantContext
	 *           the tenantContext to set
	 */
	@Required
	public void setTenantContext(final TenantContextService tenantContext)
	{
		this.tenantContext = tenantContext;
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		// passed to the setter-safe proxies
		this.ctx = applicationContext;
	}

}
