/*
 * Describes how one DTO attribute maps onto a managed-object attribute, all worked out once when
 * the object is built. The constructor finds getters and setters by reflection along a dotted
 * path, first on the managed-object class and then on the DTO class. It then asks the TypeSystem
 * about the innermost managed-object attribute to classify it as localized, enum, reference,
 * collection reference or map reference. For collections and maps it also reads generic element
 * classes. After construction the state is only read through getters.
 */
package com.calvitro.kernel.services.conversion;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.MappingDirection;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

public final class DtoAttributeDetails
{
	private final String dtoAttributeName;
	private final String managedObjectAttributeName;

	/**
	 * Filled from the DTO path; for a dotted path each segment overwrites them, so they end up
	 * holding the last segment's accessors.
	 */
	private Method dtoSetMethod;
	private Method dtoGetMethod;

	/**
	 * One entry per managed-object path segment, ordered outer to inner; the setter list can be
	 * one shorter because the primary key may lack a setter.
	 */
	private final List<Method> managedObjectSetMethod;
	private final List<Method> managedObjectGetMethod;

	private boolean isNested;
	private boolean isLocalized;
	private boolean isEnum;
	private boolean isEnumString;
	private boolean isReference;
	private boolean isCollectionReference;
	private boolean isMapReference;
	private boolean isOnetoOneMapping;
	private final boolean isPrimaryKey;

	/**
	 * Stay null unless the attribute is a collection reference (element class) or a map reference
	 * (key and value classes).
	 */
	private Class<?> dtoElementClazz;
	private Class<?> dtoKeyClazz;
	private Class<?> managedObjectKeyClazz;
	private Class<?> dtoValueClazz;
	private Class<?> managedObjectValueClazz;

	/**
	 * Set only for nested attributes: the innermost path segment, used for all TypeSystem lookups
	 * in that case.
	 */
	private String nestedAttributeName;

	private boolean isHybrisId;
	
	private final MappingDirection ignoreMappingDirection;

	public DtoAttributeDetails(final TypeSystem typeSystem, final String dtoAttributeName, final Class<?> dtoClazz,
			final String managedObjectString, final Class<? extends ManagedObject> managedObjectClazz,
			final MappingDirection ignoreMappingDirection)
	{
		// A null argument is stored as NONE, so getIgnoreMappingDirection never returns null.
		this.ignoreMappingDirection = ignoreMappingDirection == null ? MappingDirection.NONE : ignoreMappingDirection;
		this.dtoAttributeName = dtoAttributeName;
		this.managedObjectAttributeName = managedObjectString;

		// Must be set before buildMethods runs, because buildMethodInternal reads it to decide
		// whether a missing setter is an error.
		this.isPrimaryKey = "id".equals(managedObjectString);

		this.managedObjectSetMethod = new ArrayList<Method>();
		this.managedObjectGetMethod = new ArrayList<Method>();

		// Managed-object segments go into the two method lists; DTO segments set dtoGetMethod and
		// dtoSetMethod, based on which class is a ManagedObject.
		buildMethods(managedObjectClazz, managedObjectString);
		buildMethods(dtoClazz, dtoAttributeName);

		// More than one managed-object getter means a dotted path. For "address.street" the
		// getters are [getAddress, getStreet], so index size-2 is getAddress and its return type
		// is the class that declares street.
		if (managedObjectGetMethod.size() > 1)
		{
			this.isNested = true;
			@SuppressWarnings("unchecked")
			final Class<? extends ManagedObject> managedObjectNestedClazz = (Class<? extends ManagedObject>) managedObjectGetMethod
					.get(managedObjectGetMethod.size() - 2).getReturnType();
			// Strips the three-letter "set" prefix from the innermost setter and lowercases the
			// first letter, so setStreet gives "street".
			this.nestedAttributeName = StringUtils.uncapitalize(managedObjectSetMethod.get(managedObjectSetMethod.size() - 1).getName()
					.substring(3));

			this.isLocalized = isLocalized(typeSystem, managedObjectNestedClazz, nestedAttributeName);
			this.isEnum = isEnum(typeSystem, managedObjectNestedClazz, nestedAttributeName);

			this.isHybrisId = isHybrisId(typeSystem, managedObjectNestedClazz, nestedAttributeName);

			this.isReference = isReference(typeSystem, managedObjectNestedClazz, nestedAttributeName);
			this.isCollectionReference = isCollectionReference(typeSystem, managedObjectNestedClazz, nestedAttributeName);
			this.isMapReference = isMapReference(typeSystem, managedObjectNestedClazz, nestedAttributeName);

			if (isCollectionReference)
			{
				// First type argument of the DTO getter, for example List<AddressDto> gives
				// AddressDto.
				this.dtoElementClazz = getElementClazz(getDtoGetMethod(), 0);
			}
		}
		else
		{
			this.isLocalized = isLocalized(typeSystem, managedObjectClazz, managedObjectString);
			this.isEnum = isEnum(typeSystem, managedObjectClazz, managedObjectString);

			this.isReference = isReference(typeSystem, managedObjectClazz, managedObjectString);
			this.isCollectionReference = isCollectionReference(typeSystem, managedObjectClazz, managedObjectString);
			this.isMapReference = isMapReference(typeSystem, managedObjectClazz, managedObjectString);

			if (isCollectionReference)
			{
				this.dtoElementClazz = getElementClazz(getDtoGetMethod(), 0);
			}
		}

		// For a map, type argument 0 is the key and 1 is the value. The managed-object side uses
		// the innermost getter.
		if (isMapReference)
		{
			this.dtoKeyClazz = getElementClazz(getDtoGetMethod(), 0);
			this.managedObjectKeyClazz = getElementClazz(getManagedObjectGetMethod(), 0);
			this.dtoValueClazz = getElementClazz(getDtoGetMethod(), 1);
			this.managedObjectValueClazz = getElementClazz(getManagedObjectGetMethod(), 1);
		}

		if (isEnum)
		{
			// For a dotted DTO path dtoGetMethod is already the last segment's getter, so its
			// return type is used directly; otherwise the getter is looked up again by name.
			this.isEnumString = dtoAttributeName.contains(".") ? getDtoGetMethod().getReturnType() == String.class
					: isEnumString(dtoClazz, dtoAttributeName);
		}

		// Enum and map-reference attributes can still count as one-to-one. For non-nested
		// attributes isHybrisId is only computed here, so it stays false for references and
		// localized ones.
		if (!isNested && !isReference && !isCollectionReference && !isLocalized)
		{
			this.isOnetoOneMapping = true;
			this.isHybrisId = isHybrisId(typeSystem, managedObjectClazz, managedObjectString);
		}
	}

	private boolean isHybrisId(TypeSystem typeSystem, Class<? extends ManagedObject> managedObjectClazz, String attributeName)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(managedObjectClazz);
		return type.getAttribute(attributeName).isHybrisIdType();
	}

	/**
	 * Needs a parameterized generic return type; each type argument is cast to Class, so it must
	 * be a concrete class such as List<Foo>, not a wildcard or type variable.
	 */
	private Class<?> getElementClazz(final Method method, final int elementNumber)
	{
		final Type type = method.getGenericReturnType();

		if (type instanceof ParameterizedType)
		{
			ParameterizedType pt = (ParameterizedType) type;
			Type[] args = pt.getActualTypeArguments();
			return (Class) args[elementNumber];
		}

		throw new ServiceException("Cannot get collection element class in return type of method: " + method);
	}

	/**
	 * Get getters and setters methods for attribute name and store them into attribute variables in this class.
	 * 
	 * @param clazz
	 *           Class which contains methods get and set for the managedObjectAttributeString attribute
	 * @param managedObjectAttributeString
	 *           Attribute name which has corresponding methods set and get in a class
	 */
	private void buildMethods(final Class<?> clazz, final String managedObjectAttributeString)
	{
		final Class<?> localClazz = clazz;

		if (managedObjectAttributeString.contains("."))
		{
			// Walks the path one segment at a time. Each segment's getter return type becomes the
			// class searched for the next segment, so "a.b" looks up getB on the type returned by
			// getA.
			final List<String> nestedAttributeList = Arrays.asList(managedObjectAttributeString.split("\\."));
			Class<?> nestedClazz = localClazz;

			for (final String attribute : nestedAttributeList)
			{
				nestedClazz = buildMethodInternal(nestedClazz, attribute);
			}

		}
		else
		{
			buildMethodInternal(localClazz, managedObjectAttributeString);
		}
	}

	private Class<?> buildMethodInternal(final Class<?> clazz, final String attribute)
	{
		final String capitalAttributeName = StringUtils.capitalize(attribute);
		// Tries the "get" prefix first, then "is" for boolean properties; a ServiceException is
		// thrown if neither exists.
		Method getMethod = BeanUtils.findMethod(clazz, "get" + capitalAttributeName);

		if (getMethod == null)
		{
			getMethod = BeanUtils.findMethod(clazz, "is" + capitalAttributeName);		// get boolean
			if (getMethod == null)
			{
				throw new ServiceException("Cannot find GET method for class: " + clazz.getName() + " | attribute: " + attribute);
			}
		}

		final Class<?> returnClazz = getMethod.getReturnType();
		// The setter must take exactly the getter's return type as its one parameter, otherwise it
		// is treated as missing.
		final Method setMethod = BeanUtils.findMethod(clazz, "set" + capitalAttributeName, returnClazz);

		if (setMethod == null && !isPrimaryKey) //it is ok not to have a set method for primary key
		{
			throw new ServiceException("Cannot find SET method for class: " + clazz.getName() + " | attribute: " + attribute);
		}
		else
		{
			// Which list receives the methods depends only on whether the declaring class is a
			// ManagedObject, not on which of the two buildMethods calls is running.
			if (ManagedObject.class.isAssignableFrom(clazz))
			{
				this.managedObjectGetMethod.add(getMethod);

				if (setMethod != null)
				{
					this.managedObjectSetMethod.add(setMethod);
				}
			}
			else
			{
				this.dtoGetMethod = getMethod;
				this.dtoSetMethod = setMethod;
			}

			return returnClazz;
		}
	}

	private boolean isLocalized(final TypeSystem typeSystem, final Class<? extends ManagedObject> managedObjectClazz,
			final String attributeName)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(managedObjectClazz);
		final Attribute attribute = type.getAttribute(attributeName);

		if (attribute.getModifierInfo().isLocalized())
		{
			return true;
		}

		return false;
	}

	private boolean isEnum(final TypeSystem typeSystem, final Class<? extends ManagedObject> managedObjectClazz,
			final String attributeName)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(managedObjectClazz);
		final Attribute attribute = type.getAttribute(attributeName);
		return attribute.isEnum();
	}

	private boolean isEnumString(final Class<?> dtoClazz, final String attribuetName)
	{
		// Unlike buildMethodInternal this tries only the "get" prefix, so a DTO property with only
		// an "is" getter throws here.
		final String capitalAttributeName = StringUtils.capitalize(attribuetName);

		final Method getMethod = BeanUtils.findMethod(dtoClazz, "get" + capitalAttributeName);

		if (getMethod == null)
		{
			throw new ServiceException("Missing getter method for atribute: " + attribuetName + " | class: " + dtoClazz.getName());
		}

		if (getMethod.getReturnType() == String.class)
		{
			return true;
		}

		return false;
	}

	private boolean isReference(final TypeSystem typeSystem, final Class<? extends ManagedObject> managedObjectClazz,
			final String attributeName)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(managedObjectClazz);
		return type.getAttribute(attributeName).isForeignKey();
	}

	private boolean isCollectionReference(final TypeSystem typeSystem, final Class<? extends ManagedObject> managedObjectClazz,
			final String attributeName)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(managedObjectClazz);
		final Attribute attribute = type.getAttribute(attributeName);

		return attribute.isReferenceCollection();
	}

	private boolean isMapReference(final TypeSystem typeSystem, final Class<? extends ManagedObject> managedObjectClazz,
			final String attributeName)
	{
		final ManagedObjectType type = typeSystem.getManagedObjectType(managedObjectClazz);
		final Attribute attribute = type.getAttribute(attributeName);

		// A map counts as a reference when either its key or its value type is a managed-object
		// type. The cast depends on isMap() being true.
		if (attribute.isMap())
		{
			final MapAttribute mapAttribute = (MapAttribute) attribute;

			if (mapAttribute.getKeyReference() instanceof ManagedObjectType
					|| mapAttribute.getValueReference() instanceof ManagedObjectType)
			{
				return true;
			}
		}

		return false;
	}

	public String getDtoAttributeName()
	{
		return dtoAttributeName;
	}

	public Method getDtoSetMethod()
	{
		return dtoSetMethod;
	}

	public Method getDtoGetMethod()
	{
		return dtoGetMethod;
	}

	public List<Method> getManagedObjectSetMethods()
	{
		return managedObjectSetMethod;
	}

	public List<Method> getManagedObjectGetMethods()
	{
		return managedObjectGetMethod;
	}

	/**
	 * A convenience method getter which will return most inner SET method (the last one in the list).
	 * 
	 * @return method Set method
	 */
	public Method getManagedObjectSetMethod()
	{
		// A non-nested attribute has a single entry at index 0; a nested one uses the last,
		// innermost entry.
		return managedObjectSetMethod.get(isNested() ? managedObjectSetMethod.size() - 1 : 0);
	}

	/**
	 * A convenience method getter which will return most inner GET method (the last one in the list).
	 * 
	 * @return method Get method
	 */
	public Method getManagedObjectGetMethod()
	{
		return managedObjectGetMethod.get(isNested() ? managedObjectGetMethod.size() - 1 : 0);
	}

	/**
	 * A convenience method for getting the return type of the most inner get method in the ManagedObject GET methods list
	 * 
	 * @return Class Return type of the get method
	 */
	public Class<?> getManagedObjectGetMethodReturnType()
	{
		return managedObjectGetMethod.get(isNested() ? managedObjectGetMethod.size() - 1 : 0).getReturnType();
	}

	public boolean isNested()
	{
		return isNested;
	}

	public boolean isLocalized()
	{
		return isLocalized;
	}

	public boolean isReference()
	{
		return isReference;
	}

	public boolean isCollectionReference()
	{
		return isCollectionReference;
	}

	public boolean isMapReference()
	{
		return isMapReference;
	}

	public boolean isOnetoOneMapping()
	{
		return isOnetoOneMapping;
	}

	public boolean isPrimaryKey()
	{
		return isPrimaryKey;
	}

	public Class<?> getDtoElementClazz()
	{
		return dtoElementClazz;
	}

	public Class<?> getDtoKeyClazz()
	{
		return dtoKeyClazz;
	}

	public Class<?> getManagedObjectKeyClazz()
	{
		return managedObjectKeyClazz;
	}

	public Class<?> getDtoValueClazz()
	{
		return dtoValueClazz;
	}

	public Class<?> getManagedObjectValueClazz()
	{
		return managedObjectValueClazz;
	}

	public String getManagedObjectAttributeName()
	{
		return managedObjectAttributeName;
	}

	public String getNestedAttributeName()
	{
		return nestedAttributeName;
	}

	/**
	 * Whether this attribute is of HybrisId type.
	 */
	public boolean isHybrisId()
	{
		return this.isHybrisId;
	}

	public boolean isEnum()
	{
		return isEnum;
	}

	public boolean isEnumString()
	{
		return isEnumString;
	}

	public MappingDirection getIgnoreMappingDirection()
	{
		return ignoreMappingDirection;
	}
}
