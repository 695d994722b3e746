/*
 * Builds, for a DTO class, the list of attribute mappings to its managed object type, and resolves
 * custom DTO or managed object classes declared by mapping rules. getInfo resolves the managed
 * object class from the ManagedObjectMapping type code through the type system. It then fills one
 * name-keyed map in a fixed order: ignore-mapping directions, annotated fields, annotated accessor
 * methods, and finally unannotated accessors whose property also exists on the managed object
 * class. A shared validator map of string keys catches duplicate IgnoreMapping, PrimaryKey and
 * Attribute declarations across these passes. Custom mappings come from MappingRules and are
 * cached per DTO class in two synchronized maps, and typeSystem must be set before any lookup.
 */
package com.calvitro.kernel.services.conversion;

import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.MappingDirection;
import com.calvitro.kernel.api.annotations.Attribute;
import com.calvitro.kernel.api.annotations.IgnoreMapping;
import com.calvitro.kernel.api.annotations.ManagedObjectMapping;
import com.calvitro.kernel.api.annotations.MappingRule;
import com.calvitro.kernel.api.annotations.MappingRules;
import com.calvitro.kernel.api.annotations.PrimaryKey;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.api.exceptions.TypeCodeNotFoundException;
import com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.StringUtils;

/**
 * The implementation gets the information about the properties and attributes mapping between dto and managed object.
 * The information is taken from the @ManagedObjectMapping, @PrimaryKey, @Attribute, @IgnoreMapping annotations.
 * The not annotated fields, getters or setters are mapped via the  same property name.
 * The matched properties besides primary key must have the same return and parameter types.
 */
public class DefaultDtoInfo implements DtoInfo
{

	/**
	 * Injected through setTypeSystem and used to turn type codes into managed object classes; it
	 * is dereferenced without a check, so every lookup needs it set first.
	 */
	private TypeSystem typeSystem;

	/**
	 * Keyed by DTO class; each value maps a managed object class to the custom DTO class for it.
	 * The synchronized map makes single get and put calls atomic, but the check-then-put in
	 * getCustomMappingDtoClass is not, so two threads may both compute and store an equal map from
	 * the same annotations.
	 */
	private final Map<Class<?>, Map<Class<? extends ManagedObject>, Class<?>>> customMappingsToDtoCache = Collections
			.synchronizedMap(new HashMap<Class<?>, Map<Class<? extends ManagedObject>, Class<?>>>());

	/*
	 * Key of the map is DTO and the value of the is ManagedObject
	 */
	private final Map<Class<?>, Map<Class<?>, Class<? extends ManagedObject>>> customMappingsFromDtoCache = Collections
			.synchronizedMap(new HashMap<Class<?>, Map<Class<?>, Class<? extends ManagedObject>>>());

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.calvitro.kernel.services.conversion.DtoInfo#getInfo(java.lang.Class)
	 */
	@Override
	public List<DtoAttributeDetails> getInfo(final Class<?> dtoClazz)
	{
		// Fails with IllegalArgumentException before any reflection if the DTO lacks a resolvable
		// ManagedObjectMapping.
		final Class<? extends ManagedObject> managedObjectClazz = getManagedObjectClass(dtoClazz);

		// Keyed by DTO property name. The Attribute and unannotated passes only add a name that is
		// still absent, while primary key entries are put unconditionally and can replace an
		// earlier entry.
		final Map<String, DtoAttributeDetails> infoMap = new HashMap<String, DtoAttributeDetails>();

		//duplication check via a global hashmap by name,
		//stores info about ignored mapping,
		//is filled by the previous lookups in getIgnoreMappingInfo
		//filled by the annotated fields in getInfoFromAnnotatedFields
		//filled by the annotated methods in getInfoFromAnnotatedProperties

		//informaton about ignored attributes
		// do not change order, needed for checking the duplication
		final Map<String, String> validator = new HashMap<String, String>();
		// The returned directions are passed into every DtoAttributeDetails built by the later
		// passes, so they must be collected before those passes run.
		final Map<String, MappingDirection> ignoreMappingAttributes = getIgnoreMappingInfo(dtoClazz, validator);

		//by the annotated fields
		getInfoFromAnnotatedFields(validator, infoMap, dtoClazz, managedObjectClazz, ignoreMappingAttributes);

		//by the annotated properties
		// returns not annotated properties for the next lookup
		final Map<Method, String> notAnnotatedProperties = getInfoFromAnnotatedProperties(validator, infoMap, dtoClazz,
				managedObjectClazz, ignoreMappingAttributes);

		//by the existance of properties in both clazzes
		getInfoFromOthersProperties(notAnnotatedProperties, infoMap, dtoClazz, managedObjectClazz, ignoreMappingAttributes);

		// HashMap iteration order is unspecified, so the only ordering the caller can rely on is
		// non-nested entries before nested ones.
		return moveNestedAtttributesToTheEnd(infoMap.values());
	}

	/**
	 * Collections.sort is stable, so entries that compare equal keep their order from the HashMap;
	 * the sort only groups them by the nested flag.
	 */
	private List<DtoAttributeDetails> moveNestedAtttributesToTheEnd(final Collection<DtoAttributeDetails> values)
	{
		final ArrayList<DtoAttributeDetails> list = new ArrayList<>(values);
		Collections.sort(list, new Comparator<DtoAttributeDetails>()
		{
			@Override
			public int compare(final DtoAttributeDetails o1, final DtoAttributeDetails o2)
			{
				// Non-nested sorts before nested, and two of the same kind compare equal; for
				// example [A nested, B plain, C nested] becomes [B, A, C].
				return o1.isNested() ? (o2.isNested() ? 0 : 1) : (o2.isNested() ? -1 : 0);
			}
		});
		return list;
	}

	/**
	 * Acquires Managed Object class.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ManagedObject> Class<T> getManagedObjectClass(final Class<?> dtoClazz)
	{

		if (dtoClazz == null)
		{
			throw new IllegalArgumentException("Dto class is null.");
		}

		final ManagedObjectMapping mapping = dtoClazz.getAnnotation(ManagedObjectMapping.class);
		if (mapping == null || mapping.typeCode() == null)
		{
			throw new IllegalArgumentException("Missing " + ManagedObjectMapping.class.getSimpleName()
					+ " class annotation for dto class: " + dtoClazz.getName());
		}
		ManagedObjectType type = null;
		final String typeCode = mapping.typeCode();
		try
		{
			// The type code is resolved on every call with no caching; an unknown code is rethrown
			// as IllegalArgumentException that names the DTO class and carries the cause's
			// message.
			type = typeSystem.getManagedObjectType(typeCode);
		}
		catch (final TypeCodeNotFoundException e)
		{
			throw new IllegalArgumentException(
					"Incorrect typecode of the " + ManagedObjectMapping.class.getSimpleName() + " annotation in dto class: "
							+ dtoClazz.getName() + " | " + e.getMessage(), e);
		}

		// Unchecked cast: the caller's T is trusted to match the class registered for the type
		// code.
		return (Class<T>) type.getClazz();
	}

	private void validateIgnoreMapping(final Map<String, String> validator, final Class<?> dtoClazz, final String fieldName)
	{
		if (hasIgnoreMapping(validator, fieldName))
			throw new ServiceException(
					"More than one allowed @" + IgnoreMapping.class.getSimpleName() + " annotation. Dto class: "
							+ dtoClazz.getName() + " | field name: " + fieldName);
		validator.put(getIgnoreMappingKey(fieldName), fieldName);
	}

	private boolean hasIgnoreMapping(final Map<String, String> validator, final String fieldName)
	{
		return validator.get(getIgnoreMappingKey(fieldName)) != null;
	}

	/**
	 * Prefixing with the annotation's simple name keeps these entries apart from the PrimaryKey
	 * and Attribute entries held in the same validator map.
	 */
	private String getIgnoreMappingKey(final String fieldName)
	{
		return IgnoreMapping.class.getSimpleName() + "(" + fieldName + ")";
	}

	/**
	 * Uses a single fixed key, so only one primary key is allowed across all fields and methods; a
	 * field and its getter both annotated also throw.
	 */
	private void validatePrimaryKey(final Map<String, String> validator, final Class<?> dtoClazz, final String fieldName)
	{
		if (validator.get(PrimaryKey.class.getSimpleName()) != null)
		{
			throw new ServiceException("More than one allowed @" + PrimaryKey.class.getSimpleName() + " annotation. Dto class: "
					+ dtoClazz.getName() + " | field name: " + fieldName);
		}
		validator.put(PrimaryKey.class.getSimpleName(), fieldName);
	}

	private void validateAttribute(final Map<String, String> validator, final Class<?> dtoClazz, final String fieldName,
			final String attributeValueName)
	{
		// Keyed by the target attribute value, not the DTO member name: two DTO members both
		// mapping to managed object attribute "name" throw.
		final String nameInfo = Attribute.class.getSimpleName() + "(" + attributeValueName + ")";
		if (validator.get(nameInfo) != null)
		{
			throw new ServiceException("More than one allowed @" + Attribute.class.getSimpleName() + " annotation. Dto class: "
					+ dtoClazz.getName() + " | field name: " + fieldName);
		}
		validator.put(nameInfo, fieldName);
	}

	private Map<String, MappingDirection> getIgnoreMappingInfo(final Class<?> dtoClazz, final Map<String, String> validator)
	{
		final Map<String, MappingDirection> result = new HashMap<String, MappingDirection>();

		// Fields are collected up the superclass chain. For a name declared at several levels, the
		// highest superclass's field is kept, because later puts overwrite earlier ones.
		final Map<String, Field> inheritedPrivateFields = getInheritedPrivateFields(dtoClazz);
		for (final Field field : inheritedPrivateFields.values())
		{
			final String fieldName = field.getName();
			if (field.getAnnotation(IgnoreMapping.class) != null)
			{
				validateIgnoreMapping(validator, dtoClazz, fieldName);
				final IgnoreMapping annotation = field.getAnnotation(IgnoreMapping.class);
				result.put(fieldName, annotation.direction());
			}
		}

		// getMethods returns public methods, inherited ones included. Names are derived by prefix
		// only, so getName and setName both give "name" and isActive gives "active".
		for (final Method method : dtoClazz.getMethods())
		{
			final String methodName = method.getName();

			String attributeName = null;
			// getter or setter
			if (methodName.startsWith("get") || methodName.startsWith("set"))
			{
				attributeName = StringUtils.uncapitalize(methodName.substring(3));
			}
			else if (methodName.startsWith("is"))
			{
				attributeName = StringUtils.uncapitalize(methodName.substring(2));
			}

			if (attributeName != null && method.getAnnotation(IgnoreMapping.class) != null)
			{
				validateIgnoreMapping(validator, dtoClazz, attributeName);
				final IgnoreMapping annotation = method.getAnnotation(IgnoreMapping.class);
				result.put(attributeName, annotation.direction());
			}

		}

		return result;
	}

	private void getInfoFromAnnotatedFields(final Map<String, String> validator, final Map<String, DtoAttributeDetails> infoMap,
			final Class<?> dtoClazz, final Class<? extends ManagedObject> managedObjectClazz,
			final Map<String, MappingDirection> ignoreMappingAttributes)
	{
		final Map<String, Field> inheritedPrivateFields = getInheritedPrivateFields(dtoClazz);

		for (final Field field : inheritedPrivateFields.values())
		{
			final String fieldName = field.getName();
			if (field.getAnnotation(PrimaryKey.class) != null)
			{
				validatePrimaryKey(validator, dtoClazz, fieldName);
				// A primary key always maps to the managed object attribute "id", whatever the DTO
				// field is called.
				infoMap.put(fieldName, new DtoAttributeDetails(typeSystem, fieldName, dtoClazz, "id",
						managedObjectClazz, ignoreMappingAttributes.get(fieldName)));
			}
			else if (field.getAnnotation(Attribute.class) != null)
			{
				final Attribute attribute = field.getAnnotation(Attribute.class);

				validateAttribute(validator, dtoClazz, fieldName, attribute.value());
				infoMap.put(fieldName, new DtoAttributeDetails(typeSystem, fieldName, dtoClazz, attribute.value(),
						managedObjectClazz, ignoreMappingAttributes.get(fieldName)));
			}
		}
	}

	/**
	 * Walks from the given class up to, but excluding, Object and skips synthetic fields.
	 */
	private Map<String, Field> getInheritedPrivateFields(final Class<?> type)
	{
		final Map<String, Field> result = new HashMap<String, Field>();

		Class<?> i = type;
		while (i != null && i != Object.class)
		{
			for (final Field field : i.getDeclaredFields())
			{
				if (!field.isSynthetic())
				{
					result.put(field.getName(), field);
				}
			}
			i = i.getSuperclass();
		}

		return result;
	}

	private String getAttributeNameFromAnnotatedMethods(final MethodContainer methodContainer)
	{
		String attributenName = null;
		final Attribute getAttribute = methodContainer.getGetMethod().getAnnotation(Attribute.class);
		if (getAttribute != null)
		{
			attributenName = getAttribute.value();
		}
		final Attribute setAttribute = methodContainer.getSetMethod().getAnnotation(Attribute.class);
		if (setAttribute != null)
		{
			if (attributenName != null)
			{
				throw new ServiceException("Getter and setter is annotated with @" + Attribute.class.getSimpleName()
						+ ". Only one method can be annotated. " + "Declaring class: "
						+ methodContainer.getDeclaringClazz().getName() + " | Getter: " + methodContainer.getGetMethod().getName()
						+ " | Setter: " + methodContainer.getSetMethod().getName());
			}
			attributenName = setAttribute.value();
		}
		return attributenName;
	}

	/**
	 * Uses getProperties' ServiceException as the negative answer. An IllegalArgumentException
	 * from MethodContainer, when the getter and setter are declared in different classes, is not
	 * caught here and propagates.
	 */
	private boolean hasProperties(final Class<?> clazz, final String attribute)
	{
		try
		{
			getProperties(clazz, attribute);
			return true;
		}
		catch (final ServiceException e)
		{
			return false;
		}
	}

	/**
	 * The getter is searched as a zero-argument getX, then isX. The setter must take exactly the
	 * getter's return type, so a getter returning int does not match setX(Integer).
	 */
	private MethodContainer getProperties(final Class<?> clazz, final String attribute)
	{
		final String capitalAttributeName = StringUtils.capitalize(attribute);
		// get GET
		Method getMethod = BeanUtils.findMethod(clazz, "get" + capitalAttributeName);
		if (getMethod == null)
		{
			getMethod = BeanUtils.findMethod(clazz, "is" + capitalAttributeName);
			if (getMethod == null)
			{
				throw new ServiceException("Cannot find GET method for class: " + clazz + " | attribute: " + attribute);
			}
		}

		// get SET
		final Class<?> returnClazz = getMethod.getReturnType();
		final Method setMethod = BeanUtils.findMethod(clazz, "set" + capitalAttributeName, returnClazz);
		if (setMethod == null)
		{
			throw new ServiceException("Cannot find SET method for class: " + clazz + " | attribute: " + attribute);
		}

		return new MethodContainer(getMethod, setMethod);
	}

	private Map<Method, String> getInfoFromAnnotatedProperties(final Map<String, String> validator,
			final Map<String, DtoAttributeDetails> infoMap, final Class<?> dtoClazz,
			final Class<? extends ManagedObject> managedObjectClazz, final Map<String, MappingDirection> ignoreMappingAttributes)
	{
		final Map<Method, String> notAnnotated = new HashMap<Method, String>();
		for (final Method method : dtoClazz.getMethods())
		{
			final String methodName = method.getName();

			String attributeName = null;
			// getter or setter
			if (methodName.startsWith("get") || methodName.startsWith("set"))
			{
				attributeName = StringUtils.uncapitalize(methodName.substring(3));
			}
			else if (methodName.startsWith("is"))
			{
				attributeName = StringUtils.uncapitalize(methodName.substring(2));
			}

			if (attributeName != null)
			{
				if (method.getAnnotation(PrimaryKey.class) != null)
				{
					// If the matching field was already marked @PrimaryKey, this call throws
					// because the single PrimaryKey slot is taken.
					validatePrimaryKey(validator, dtoClazz, attributeName);
					infoMap.put(attributeName, new DtoAttributeDetails(typeSystem, attributeName, dtoClazz, "id",
							managedObjectClazz, ignoreMappingAttributes.get(attributeName)));
				}
				else if (method.getAnnotation(Attribute.class) != null)
				{
					//do not override as in case of annotated fields
					if (infoMap.get(attributeName) == null)
					{
						// This point is reached only when no field already supplied the name, so a
						// method annotation that duplicates an annotated field is skipped without
						// validation.
						final Attribute attribute = method.getAnnotation(Attribute.class);

						validateAttribute(validator, dtoClazz, attributeName, attribute.value());
						infoMap.put(attributeName, new DtoAttributeDetails(typeSystem, attributeName, dtoClazz, attribute.value(),
								managedObjectClazz, ignoreMappingAttributes.get(attributeName)));
					}
				}
				else
				{
					// Methods such as getClass land here as "class". They add nothing later
					// because the managed object class has no matching setter.
					notAnnotated.put(method, attributeName);
				}

			}

		}

		return notAnnotated;
	}

	/**
	 * Adds identity-named mappings for unannotated accessors. Names seen twice, once from the
	 * getter and once from the setter, are handled by the absent-key check.
	 */
	private void getInfoFromOthersProperties(final Map<Method, String> notAnnotated,
			final Map<String, DtoAttributeDetails> infoMap, final Class<?> dtoClazz,
			final Class<? extends ManagedObject> managedObjectClazz, final Map<String, MappingDirection> ignoreMappingAttributes)
	{

		for (final String attributeName : notAnnotated.values())
		{
			String resultName = null;

			final boolean hasDtoProperties = hasProperties(dtoClazz, attributeName);
			if (hasDtoProperties)
			{
				final MethodContainer dtoMethodContainer = getProperties(dtoClazz, attributeName);
				// A get/set pair may carry @Attribute on its other accessor. For example, an
				// unannotated getFoo with setFoo annotated @Attribute("bar") yields resultName
				// "bar".
				resultName = getAttributeNameFromAnnotatedMethods(dtoMethodContainer);
			}

			if (resultName == null)
			{
				resultName = attributeName;
			}

			final boolean hasManagedObjectProperties = hasProperties(managedObjectClazz, resultName);
			if (hasManagedObjectProperties)
			{
				// When the pair's annotation renamed the property, the annotated pass already
				// produced the entry, so no identity mapping is added here.
				if (!attributeName.equals(resultName))
				{
					continue;
				}

				//do not override as in case of annotated fields & properties
				if (infoMap.get(attributeName) == null)
				{
					infoMap.put(attributeName, new DtoAttributeDetails(typeSystem, attributeName, dtoClazz, attributeName,
							managedObjectClazz, ignoreMappingAttributes.get(attributeName)));
				}
			}
		}

	}

	/**
	 * Holds a matching getter and setter and requires both to be declared in the same class.
	 */
	private static class MethodContainer
	{
		private final Class<?> declaringClazz;
		private final Method getMethod;
		private final Method setMethod;

		public MethodContainer(final Method getMethod, final Method setMethod)
		{
			super();
			if (getMethod == null)
			{
				throw new IllegalArgumentException("getMethod parameter cannot be null.");
			}
			if (setMethod == null)
			{
				throw new IllegalArgumentException("setMethod parameter cannot be null.");
			}

			// A getter inherited from a superclass with a setter redeclared in a subclass fails
			// this check.
			if (getMethod.getDeclaringClass() != setMethod.getDeclaringClass())
			{
				throw new IllegalArgumentException("Both parameters must have the same declaring class.");
			}

			this.declaringClazz = getMethod.getDeclaringClass();
			this.getMethod = getMethod;
			this.setMethod = setMethod;
		}

		public Method getGetMethod()
		{
			return getMethod;
		}

		public Method getSetMethod()
		{
			return setMethod;
		}

		public Class<?> getDeclaringClazz()
		{
			return declaringClazz;
		}
	}

	/**
	 * Must be called before any method that resolves type codes.
	 */
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	/**
	 * Returns all mapping between custom mo type -> dto class.
	 */
	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	public Map<Class<? extends ManagedObject>, Class<?>> acquireCustomMappingsToDto(final Class<?> dtoClazz)
	{
		return acquireCustomMappings(dtoClazz, true);
	}

	/**
	 * Returns all mapping between custom dto class -> mo type.
	 */
	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	public Map<Class<?>, Class<? extends ManagedObject>> acquireCustomMappingsFromDto(final Class<?> dtoClazz)
	{
		return acquireCustomMappings(dtoClazz, false);
	}

	/**
	 * The raw map's key direction depends on toDto: managed object class to DTO class when true,
	 * DTO class to managed object class when false.
	 */
	@SuppressWarnings(
	{ "rawtypes", "unchecked" })
	private Map acquireCustomMappings(final Class<?> dtoClazz, final boolean toDto)
	{
		final Map mappings = new HashMap();

		if (dtoClazz == null)
		{
			throw new IllegalArgumentException("Dto class is null.");
		}

		final MappingRules mapping = dtoClazz.getAnnotation(MappingRules.class);
		// A DTO without @MappingRules gets an empty map, which callers cache and treat as "no
		// custom mapping".
		if (mapping == null || mapping.value() == null)
		{
			return mappings;
		}

		final MappingRule[] mappingRules = mapping.value();

		for (final MappingRule mappingRule : mappingRules)
		{
			// Rules missing either side are skipped instead of rejected.
			if (mappingRule == null || mappingRule.mo() == null || mappingRule.dto() == null)
			{
				continue;
			}

			final String moTypecode = mappingRule.mo();
			Class<?> moMappingRuleClazz = null;
			final Class<?> dtoMappingRuleClazz = mappingRule.dto();

			ManagedObjectType type = null;
			try
			{
				type = typeSystem.getManagedObjectType(moTypecode);
				moMappingRuleClazz = type.getClazz();
			}
			catch (final IllegalArgumentException e)
			{
				// Only IllegalArgumentException from the type system is wrapped here, adding the
				// DTO class name.
				throw new IllegalArgumentException("Incorrect typecode of the " + MappingRule.class.getSimpleName()
						+ " annotation in dto class: " + dtoClazz.getName() + " | " + e.getMessage(), e);
			}

			// If two rules share the same key class, the later rule in the annotation overwrites
			// the earlier one.
			if (toDto)
			{
				mappings.put(moMappingRuleClazz, dtoMappingRuleClazz);
			}
			else
			{
				mappings.put(dtoMappingRuleClazz, moMappingRuleClazz);
			}
		}

		return mappings;
	}

	/**
	 * Looks up the custom DTO class for the managed object's class in the rules on dtoClazz, and
	 * returns dtoClazz itself when it declares no rules.
	 */
	@Override
	public <T> Class<T> getCustomMappingDtoClass(final Class<T> dtoClazz, final ManagedObject mo)
	{
		Map<Class<? extends ManagedObject>, Class<?>> customMapping = customMappingsToDtoCache
				.get(dtoClazz);

		if (customMapping == null)
		{
			customMapping = acquireCustomMappingsToDto(dtoClazz);
			// Empty maps are cached too, so the annotation is read once per DTO class.
			customMappingsToDtoCache.put(dtoClazz, customMapping);
		}

		if (customMapping == null || customMapping.isEmpty())
		{
			return dtoClazz;
		}

		// The managed object's class as computed by ManagedObjectUtil is the lookup key; a mapping
		// declared for a superclass of it does not match.
		final Class<? extends ManagedObject> moClazz = ManagedObjectUtil.getManagedObjectClass(mo);
		@SuppressWarnings("unchecked")
		final Class<T> customClazz = (Class<T>) customMapping.get(ManagedObjectUtil.getManagedObjectClass(mo));
		if (customClazz == null)
		{
			// Rules exist but none covers this managed object class, which is an error rather than
			// a fallback to dtoClazz.
			throw new ServiceException("Missing custom mapping for dto: " + dtoClazz.getName() + " , for type: " + moClazz.getName());
		}

		return customClazz;
	}

	/**
	 * Resolves the managed object class for an actual DTO class, first through the rules on the
	 * declared class. For example, with a declared class Dto carrying rule DtoExtended to ExtMo
	 * and an actual class DtoExtended, the result is ExtMo.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ManagedObject> Class<T> getCustomMappingMoClass(final Class<?> dtoDeclaredClazz, final Class<?> dtoClazz)
	{


		Map<Class<?>, Class<? extends ManagedObject>> customMapping = customMappingsFromDtoCache.get(dtoDeclaredClazz);
		if (customMapping == null)
		{
			customMapping = acquireCustomMappingsFromDto(dtoDeclaredClazz);
			customMappingsFromDtoCache.put(dtoDeclaredClazz, customMapping);
		}

		if (customMapping != null && !customMapping.isEmpty())
		{
			final Class<T> customClazz = (Class<T>) customMapping.get(dtoClazz);

			// The recursion passes equal arguments, so the next call cannot recurse again. It
			// reads DtoExtended's own rules and otherwise falls back to its ManagedObjectMapping.
			if (customClazz == null && !dtoDeclaredClazz.equals(dtoClazz))
			{
				/*
				 * we do not have mapping for specific dto class, but we have for parent one on dtoDeclaredclazz;
				 * 
				 * in this case call again the function, we have to switch dtoClazz and dtoDeclaredClazz as:
				 * 
				 * private Generic<?> gen;
				 * 
				 * instead of Generic<Dto> have some other custom DtoExtended extends Dto and set Mapping
				 * DtoExtended->Extende_Mo, in this case we wont find the custom mapping for that class (DtoExtended.class).
				 * We need to refer the search to the parent class.
				 */
				return getCustomMappingMoClass((Class<Object>) dtoClazz, (Class<Object>) dtoClazz);
			}
			if (customClazz != null)
			{
				return customClazz;
			}
		}

		// Reached when the declared class has no rules or no entry for the equal class, so
		// dtoClazz must carry a valid @ManagedObjectMapping or this throws.
		return this.<T> getManagedObjectClass(dtoClazz);
	}

}
