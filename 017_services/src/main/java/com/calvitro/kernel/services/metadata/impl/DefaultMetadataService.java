/*
 * Stores property definitions as YSchemalessAttribute rows through the PersistenceManager, keyed
 * by parent type code and property name, and converts those rows back into
 * DefaultPropertyDefinition values. Overloads that take a ManagedObject class resolve its type
 * code through the TypeSystem and delegate to the string forms. Lookups go through private finders
 * that mark queries cacheable only when queryCacheEnabled is true and ttlMs is positive. Every
 * write and removal ends with a flush, so changes are pushed to the store before the method
 * returns.
 */
package com.calvitro.kernel.services.metadata.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.MetadataService;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PropertyDefinition;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.persistence.metadata.YSchemalessAttribute;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.CollectionUtils;

public class DefaultMetadataService implements MetadataService
{

	private static final Logger logger = LoggerFactory.getLogger(DefaultMetadataService.class);

	private PersistenceManager persistenceManager;
	private TypeSystem typeSystem;

	private boolean queryCacheEnabled;
	private long ttlMs;


	@Override
	public PropertyDefinition getPropertyDefinition(final String parentTypeCode, final String propertyName)
	{

		// Returns null when no row matches, because the finder uses optionalUniqueResult and
		// convertManagedObject passes null through.
		return convertManagedObject(findSchemalessAttribute(parentTypeCode, propertyName));
	}


	@Override
	public PropertyDefinition getPropertyDefinition(final Class<? extends ManagedObject> parentType, final String propertyName)
	{
		return getPropertyDefinition(getTypeCodeFromClass(parentType), propertyName);
	}


	@Override
	public Set<PropertyDefinition> getPropertyDefinition(final String parentTypeCode)
	{
		// This query is built here rather than through the per-type finder, so it is never marked
		// cacheable, whatever queryCacheEnabled says.
		final CriteriaQuery<YSchemalessAttribute> query = persistenceManager.createCriteriaQuery(YSchemalessAttribute.class).where(
				RawRestrictions.eq(YSchemalessAttribute.PARENTTYPECODE.name(), parentTypeCode));

		return convertManagedObjectList(query.resultList());
	}


	@Override
	public Set<PropertyDefinition> getPropertyDefinition(final Class<? extends ManagedObject> parentType)
	{
		return getPropertyDefinition(getTypeCodeFromClass(parentType));
	}

	@Override
	public void setPropertyDefinition(final String parentTypeCode, final String propertyName, final Class<?> propertyType,
			final boolean localized)
	{
		YSchemalessAttribute schemalessAttribute;
		// check if already exists
		try
		{
			// getByIndex throws ManagedObjectNotFoundException when the pair is absent, and that
			// exception is the only path that creates a new row.
			schemalessAttribute = persistenceManager.getByIndex(
					YSchemalessAttribute.UNIQUE_IDX_YSCHEMALESS, parentTypeCode, propertyName);

			// For an existing row, a type whose class name differs fails with
			// IllegalArgumentException, and the localized flag of an existing row is never updated
			// here.
			Preconditions.checkArgument(StringUtils.equalsIgnoreCase(schemalessAttribute.getName(), propertyName),
					"Property Name cannot be changed");
			// The comparison uses Class.getName, so for example a stored "java.lang.String"
			// matches only String.class.
			Preconditions.checkArgument(StringUtils.equals(schemalessAttribute.getType(), propertyType.getName()),
					"Property Type cannot be changed");

		}
		catch (final ManagedObjectNotFoundException monf)
		{
			schemalessAttribute = persistenceManager.create(YSchemalessAttribute.class);
			schemalessAttribute.setParentTypeCode(parentTypeCode);
			schemalessAttribute.setName(propertyName);
			// The type is stored as the class's binary name, which getPropertyType later loads
			// back with Class.forName.
			schemalessAttribute.setType(propertyType.getName());
			schemalessAttribute.setLocalized(localized);
		}

		// Runs on both paths; when an existing row passed the checks, nothing on it was changed.
		persistenceManager.flush();
	}


	@Override
	public void setPropertyDefinition(final Class<? extends ManagedObject> parentType, final String propertyName,
			final Class<?> propertyType, final boolean localized)
	{
		setPropertyDefinition(getTypeCodeFromClass(parentType), propertyName, propertyType, localized);
	}


	@Override
	public void removePropertyDefinition(final String parentTypeCode, final String propertyName)
	{
		final YSchemalessAttribute schemalessAttribute = findSchemalessAttribute(parentTypeCode, propertyName);
		// A missing definition is not an error, and the flush still runs.
		if (schemalessAttribute != null)
		{
			persistenceManager.remove(schemalessAttribute);
		}

		persistenceManager.flush();
	}


	@Override
	public void removePropertyDefinition(final Class<? extends ManagedObject> parentType, final String propertyName)
	{
		removePropertyDefinition(getTypeCodeFromClass(parentType), propertyName);
	}


	@Override
	public void clear(final String parentTypeCode)
	{
		// Removes every row for this type code; a type code with no rows just flushes.
		for (final YSchemalessAttribute attribute : findSchemalessAttribute(parentTypeCode))
		{
			persistenceManager.remove(attribute);
		}
		persistenceManager.flush();
	}


	@Override
	public void clear(final Class<? extends ManagedObject> managedObjectType)
	{
		clear(getTypeCodeFromClass(managedObjectType));
	}


	@Override
	public void clear()
	{
		// Removes rows of every type code, not just one.
		for (final YSchemalessAttribute attribute : findSchemalessAttribute())
		{
			persistenceManager.remove(attribute);
		}
		persistenceManager.flush();
	}


	@Required
	public void setPersistenceManager(final PersistenceManager persistenceManager)
	{
		this.persistenceManager = persistenceManager;
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@Required
	public void setQueryCacheEnabled(final boolean queryCacheEnabled)
	{
		logger.info("Setting the queryCacheEnabled to [{}]", queryCacheEnabled);

		this.queryCacheEnabled = queryCacheEnabled;
	}

	@Required
	public void setTtlMs(final long ttlMs)
	{
		logger.info("Setting the TTL to [{}]", ttlMs);

		this.ttlMs = ttlMs;
	}

	/*
	 * Resolves the type code of a ManagedObject class.
	 */
	private String getTypeCodeFromClass(final Class<? extends ManagedObject> managedObjectType)
	{
		// Resolves the code through the TypeSystem registration for the class, so the string and
		// class overloads address the same rows.
		return typeSystem.getManagedObjectType(managedObjectType).getTypeCode();
	}

	private YSchemalessAttribute findSchemalessAttribute(final String parentTypeCode, final String propertyName)
	{
		final CriteriaQuery<YSchemalessAttribute> query = persistenceManager.createCriteriaQuery(YSchemalessAttribute.class).where(
				RawRestrictions.eq(YSchemalessAttribute.PARENTTYPECODE.name(), parentTypeCode)).and(
				RawRestrictions.eq(YSchemalessAttribute.NAME.name(), propertyName));

		setCacheable(query, ttlMs);

		// Yields null rather than throwing when no row matches the pair.
		return query.optionalUniqueResult();
	}

	private List<YSchemalessAttribute> findSchemalessAttribute(final String parentTypeCode)
	{
		final CriteriaQuery<YSchemalessAttribute> query = persistenceManager.createCriteriaQuery(YSchemalessAttribute.class).where(
				RawRestrictions.eq(YSchemalessAttribute.PARENTTYPECODE.name(), parentTypeCode));

		setCacheable(query, ttlMs);

		return query.resultList();
	}

	private List<YSchemalessAttribute> findSchemalessAttribute()
	{
		final CriteriaQuery<YSchemalessAttribute> query = persistenceManager.createCriteriaQuery(YSchemalessAttribute.class);

		setCacheable(query, ttlMs);

		return query.resultList();
	}

	private void setCacheable(final CriteriaQuery<?> query, final long ttl)
	{
		// Example: with caching enabled and ttlMs 0, queries stay uncached; with caching enabled
		// and ttlMs 60000, they are cacheable with that TTL.
		if (queryCacheEnabled && ttl > 0)
		{
			query.setCacheable(true);
			query.setTTL(ttl);
		}
	}

	private PropertyDefinition convertManagedObject(final YSchemalessAttribute schemalessAttribute)
	{
		if (schemalessAttribute != null)
		{
			final Class<?> propertyType = getPropertyType(schemalessAttribute.getParentTypeCode(), schemalessAttribute.getName(),
					schemalessAttribute.getType());

			return new DefaultPropertyDefinition(schemalessAttribute.getParentTypeCode(), schemalessAttribute.getName(), propertyType,
					Boolean.TRUE.equals(schemalessAttribute.getLocalized()));
		}

		return null;
	}

	private Set<PropertyDefinition> convertManagedObjectList(final List<YSchemalessAttribute> attributeList)
	{
		// DefaultPropertyDefinition equality uses only type code and name, so rows sharing that
		// pair collapse into one entry.
		final Set<PropertyDefinition> result = new HashSet<>();
		// A null or empty list yields an empty set rather than null.
		if (!CollectionUtils.isEmpty(attributeList))
		{
			for (final YSchemalessAttribute attribute : attributeList)
			{
				result.add(convertManagedObject(attribute));
			}
		}

		return result;
	}

	private Class<?> getPropertyType(final String parentType, final String propertyName, final String type)
	{
		try
		{
			// Loads the stored type name; a class missing from the classpath becomes
			// IllegalArgumentException naming type.property and the stored type.
			return Class.forName(type);
		}
		catch (final ClassNotFoundException cnfe)
		{
			throw new IllegalArgumentException("Class not found for schemaless attribute " + parentType + "." + propertyName
					+ " of type: " + type, cnfe);
		}
	}
}
