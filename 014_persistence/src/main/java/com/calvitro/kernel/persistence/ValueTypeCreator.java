/*
 * Builds value type instances through reflection and reads their attribute values back, using the
 * type system's value type metadata to resolve the target class and attribute order. The map-based
 * constructValueType arranges the values in the order the attributes are declared, filling absent
 * keys from defaultValuesService. It then hands the array to the array-based overload, which picks
 * the single public constructor whose parameters fit. retrieveValueTypeValues goes the other way:
 * it calls one getter per attribute, in the same declaration order. Getters are found by a
 * case-insensitive name match.
 */
package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Required;

/**
 * Helper class abstracting ValueType instance creation from Map containing parameters.
 * 
 */
public class ValueTypeCreator
{

	private final TypeSystem typeSystem;
	/**
	 * Set through the required setter rather than the constructor, and only read when a member is
	 * missing from the map passed to constructValueType.
	 */
	private DefaultValuesService defaultValuesService;

	public ValueTypeCreator(TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@SuppressWarnings("unchecked")
	public <VALUETYPE> VALUETYPE constructValueType(String valueTypeCode, Map<String, Object> membersMap)
	{
		ValueType valueType = typeSystem.getValueType(valueTypeCode);

		// One slot per declared attribute, filled in declaration order. A key that is present with
		// a null value keeps that null rather than taking the default, because the branch tests
		// containsKey. Example: attributes [amount, currency] with map {amount=5} give arguments
		// [5, default for currency].
		Object[] constructorArguments = new Object[valueType.getAttributes().size()];
		int index = 0;
		Object value;
		for (Attribute member : valueType.getAttributes())
		{
			if (membersMap.containsKey(member.getName()))
			{
				value = membersMap.get(member.getName());
			}
			else
			{
				// The defaults map is fetched again for each missing member; an attribute without
				// a default becomes null.
				value = defaultValuesService.getDefaultValues(valueTypeCode).get(member.getName());
			}
			constructorArguments[index++] = value;
		}

		return (VALUETYPE) constructValueType(valueTypeCode, constructorArguments);
	}

	@SuppressWarnings("unchecked")
	public <VALUETYPE> VALUETYPE constructValueType(String valueTypeCode, Object[] values)
	{
		ValueType valueType = typeSystem.getValueType(valueTypeCode);

		Class<?> valueTypeClass = valueType.getCodeGenerationInfo().getClazz();

		//count number of args
		int numberOfArgs = values == null ? 0 : values.length;

		// getConstructors returns only public constructors, so non-public ones are never
		// candidates.
		Constructor<VALUETYPE>[] constructors = (Constructor<VALUETYPE>[]) valueTypeClass.getConstructors();
		List<Constructor<VALUETYPE>> candidates = new LinkedList<>();

		//go through all constructor candidates
		for (Constructor<VALUETYPE> constructor : constructors)
		{
			Class<?>[] parameterTypes = constructor.getParameterTypes();
			if (parameterTypes.length == numberOfArgs)
			{
				//make sure we can assign the primitive types
				boolean compatible = true;
				for (int i = 0; i < numberOfArgs; i++)
				{
					// A null argument skips the type check because it fits any reference
					// parameter. MethodUtils treats a wrapper argument as fitting its primitive
					// parameter, for example an Integer for an int.
					if (values[i] != null && !MethodUtils.isAssignmentCompatible(parameterTypes[i], values[i].getClass()))
					{
						compatible = false;
						break;
					}
				}

				//potential candidate found
				if (compatible)
				{
					candidates.add(constructor);
				}
			}
		}

		//only one candidate is good, everything else will be rejected
		if (candidates.size() == 1)
		{
			// Exactly one fitting constructor is required. Two constructors of the same arity that
			// both accept the arguments, for instance when all of them are null, end in the
			// ambiguity error below.
			try
			{
				return BeanUtils.instantiateClass(candidates.get(0), values);
			}
			catch (IllegalArgumentException e)
			{
				// Only an IllegalArgumentException from the instantiation call is wrapped in
				// SystemException here.
				throw new SystemException(e);
			}
		}
		else if (candidates.isEmpty())
		{
			throw new SystemException("No matching constructor found to create " + valueTypeClass + " with number of args "
					+ numberOfArgs);
		}
		else
		{
			throw new SystemException("Ambiguous constructors found for creating " + valueTypeClass + " with number of args "
					+ numberOfArgs);
		}
	}

	/**
	 * The result has one entry per declared attribute, in declaration order, matching the order
	 * constructValueType(String, Map) uses to fill constructor arguments.
	 */
	public <VALUETYPE> Object[] retrieveValueTypeValues(String valueTypeCode, VALUETYPE valueTypeInstance)
	{
		ValueType valueType = typeSystem.getValueType(valueTypeCode);

		Method[] getters = retrieveGettersInAttributeDeclarationOrder(valueType);

		Object[] result = new Object[getters.length];
		int index = 0;
		for (Method method : getters)
		{
			try
			{
				// The null array means the getter is invoked with no arguments.
				result[index++] = method.invoke(valueTypeInstance, (Object[]) null);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				throw new SystemException(e);
			}
		}
		return result;
	}

	/**
	 * Resolves the value type code from the type referenced by the managed object's attribute,
	 * then reads the values as the overload above does.
	 */
	public <VALUETYPE> Object[] retrieveValueTypeValues(String managedObjectTypeCode, String managedObjectAttribute,
			VALUETYPE valueTypeInstance)
	{
		Attribute attribute = typeSystem.getManagedObjectType(managedObjectTypeCode).getAttribute(managedObjectAttribute);
		String typeCode = attribute.getReferencedType().getTypeCode();
		return retrieveValueTypeValues(typeCode, valueTypeInstance);
	}

	public <VALUETYPE> Object retrieveSingleValueTypeValue(ValueType valueType, String valueTypeAttributeName,
			VALUETYPE valueTypeInstance)
	{
		return retrieveSingleValueTypeValue(valueType.getClazz(), valueTypeAttributeName, valueTypeInstance);
	}

	public <VALUETYPE> Object retrieveSingleValueTypeValue(Class<?> valueTypeClass, String valueTypeAttributeName,
			VALUETYPE valueTypeInstance)
	{
		Method getter = retrieveSingleAttributeGetter(valueTypeClass, valueTypeAttributeName);

		try
		{
			return getter.invoke(valueTypeInstance);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			// The message names the getter and the instance's class, or "null" when no instance
			// was given.
			throw new SystemException(
					"Getter : " + getter.getDeclaringClass() + "#" + getter.getName() + "() " + " -> "
							+ (valueTypeInstance == null ? "null" : valueTypeInstance.getClass()), e);
		}
	}

	private Method[] retrieveGettersInAttributeDeclarationOrder(ValueType valueType)
	{
		Method[] getterMethodsInOrder = new Method[valueType.getAttributes().size()];
		int index = 0;
		for (Attribute attribute : valueType.getAttributes())
		{
			getterMethodsInOrder[index++] = retrieveSingleAttributeGetter(valueType, attribute.getName());
		}
		return getterMethodsInOrder;
	}

	private Method retrieveSingleAttributeGetter(ValueType valueType, String valueTypeAttributeName)
	{
		Class<?> valueTypeClass = valueType.getClazz();
		return retrieveSingleAttributeGetter(valueTypeClass, valueTypeAttributeName);
	}

	/**
	 * The match compares "get" plus the lowercased attribute name with each lowercased public
	 * method name. Example: "isoCode" becomes "getisocode" and matches getIsoCode. The first match
	 * in getMethods order wins, "is" accessors are not found, and a missing getter throws
	 * IllegalStateException.
	 */
	private Method retrieveSingleAttributeGetter(Class<?> valueTypeClass, String valueTypeAttributeName)
	{
		final Method[] allMethods = valueTypeClass.getMethods();
		final String getterName = "get" + valueTypeAttributeName.toLowerCase();

		for (Method method : allMethods)
		{
			if (getterName.equals(method.getName().toLowerCase()))
			{
				return method;
			}
		}
		throw new IllegalStateException("getter for attribute: " + valueTypeAttributeName + " not found in class: "
				+ valueTypeClass.getName());
	}

	/**
	 * @param defaultValuesService
	 *           the defaultValuesService to set
	 */
	@Required
	public void setDefaultValuesService(DefaultValuesService defaultValuesService)
	{
		this.defaultValuesService = defaultValuesService;
	}

}
