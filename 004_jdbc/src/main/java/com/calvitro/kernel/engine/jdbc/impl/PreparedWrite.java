/*
 * Turns an EntityRecord into column holders ready for an insert or update, all built once in the
 * constructor. The ID attribute, the property attribute of property-aware types, and map and
 * collection attributes are skipped, and a name the type does not know throws
 * IllegalArgumentException. Localized attributes go into their own holder list. Value types are
 * flattened into one holder per member, and other values are checked against the column's Java
 * class. The plain holders are sorted by attribute name so their order does not depend on the
 * record's iteration order.
 */
package com.calvitro.kernel.engine.jdbc.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.util.AttributeValueColumnHolder;
import com.calvitro.kernel.engine.jdbc.util.LocalizedAttributeValueColumnHolder;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;

public class PreparedWrite
{
	/**
	 * This is the only mutable field: setRecord replaces it without rebuilding the holder lists.
	 */
	private EntityRecord record;
	private final TypeSystem typeSystem;

	private final DeploymentService deploymentService;
	private final AttributeValueColumnHolderComparator comparator = new AttributeValueColumnHolderComparator();
	private final String tenant;
	private final List<AttributeValueColumnHolder> attributes = new ArrayList<AttributeValueColumnHolder>();
	private final List<LocalizedAttributeValueColumnHolder> localizedAttributes = new ArrayList<LocalizedAttributeValueColumnHolder>();
	private final ManagedObjectType type;

	public PreparedWrite(final EntityRecord values, final TypeSystem typeSystem, final DeploymentService deploymentService,
						 final String currentTenant)
	{
		record = values;
		this.typeSystem = typeSystem;
		this.deploymentService = deploymentService;
		tenant = currentTenant;
		type = typeSystem.getManagedObjectType(record.getTypeCode());
		constructAttributesList();
	}

	public String getTableName()
	{
		return deploymentService.getTableName(record.getTypeCode());
	}

	public void constructAttributesList()
	{
		final String typeCode = record.getTypeCode();

		for (final String attributeName : record.getAttributeNames())
		{
			if (ManagedObject.ID.name().equals(attributeName))
			{
				continue;
			}

			final ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);
			if (managedObjectType.isPropertyAware() && PropertyAware.PROPERTY.name().equals(attributeName))
			{
				continue;
			}

			final Attribute attr = managedObjectType.getAttribute(attributeName);
			// An attribute the type does not declare fails here with IllegalArgumentException,
			// before any holder is created for it.
			Preconditions.checkArgument(attr != null, "Unknown attribute %s for %s", attributeName, typeCode);

			if (attr != null && attr.getModifierInfo().isLocalized())
			{
				@SuppressWarnings("unchecked")
				final Map<Locale, Object> attribute = (Map<Locale, Object>) record.getAttribute(attributeName);
				// A null localized value is replaced by an empty map, so a holder is created even
				// when there are no values.
				localizedAttributes.add(extractLocalizableAttribute(typeCode, attributeName,
						attribute == null ? Collections.<Locale, Object> emptyMap() : attribute));
			}
			else
			{
				if ((attr != null && attr.isMap()) || attr.isCollection())
				{
					continue;
				}
				else if (attr.isValueType())
				{
					// One record attribute can add several holders here, one for each member of
					// the value type.
					attributes.addAll(extractValueTypeAttributes(typeCode, attributeName, record.getAttribute(attributeName)));
				}
				else
				{
					attributes.add(extractSimpleAttribute(typeCode, attributeName, record.getAttribute(attributeName)));
				}
			}
		}
		// Sorting by name keeps value-type members together: "name", "address.city" and
		// "address.zip" become "address.city", "address.zip", "name".
		Collections.sort(attributes, comparator);
	}

	private LocalizedAttributeValueColumnHolder extractLocalizableAttribute(final String typeCode, final String attributeName,
																			final Map<Locale, Object> attributeValue)
	{
		// Every non-null locale value must be assignable to the column class; null values are
		// allowed, and one wrong value rejects the whole attribute.
		final Class<?> expectedClass = deploymentService.getColumnJavaClass(typeCode, attributeName);
		for (final Object value : attributeValue.values())
		{
			if (value != null)
			{
				final Class<?> actualClass = value.getClass();
				if (!expectedClass.isAssignableFrom(actualClass))
				{

					throw new IllegalArgumentException(
							"Invalid data type: " + actualClass.getCanonicalName() + " for attribute: " + typeCode + "." + attributeName +
									" (should be: " + expectedClass.getCanonicalName() + ")");
				}
			}
		}

		return new LocalizedAttributeValueColumnHolder(attributeName, expectedClass, attributeValue);
	}

	private AttributeValueColumnHolder extractSimpleAttribute(final String typeCode, final String attributeName,
															  final Object attributeValue)
	{
		final String columnName = deploymentService.getColumnName(typeCode, attributeName);
		final Class<?> expectedClass = deploymentService.getColumnJavaClass(typeCode, attributeName);

		boolean convertFromEnum = false;
		if (attributeValue != null)
		{
			final Class<?> actualClass = attributeValue.getClass();
			if (!expectedClass.isAssignableFrom(actualClass))
			{
				// A mismatched type is accepted only when the value is an enum and the column
				// class is exactly String; the enum is then stored through toString().
				if (actualClass.isEnum() && "java.lang.String".equals(expectedClass.getName()))
				{
					convertFromEnum = true;
				}
				else
				{

					throw new IllegalArgumentException(
							"Invalid data type: " + actualClass.getCanonicalName() + " for attribute: " + typeCode + "." + attributeName +
									" (should be: " + expectedClass.getCanonicalName() + ")");
				}
			}
		}
		// A HybrisId value that passed the type check is stored as its string form rather than as
		// the object.
		if (attributeValue instanceof HybrisId)
		{
			return new AttributeValueColumnHolder(attributeName, expectedClass, attributeValue.toString(), columnName);
		}
		return new AttributeValueColumnHolder(attributeName, expectedClass, convertFromEnum ? attributeValue.toString() : attributeValue,
				columnName);
	}

	private List<AttributeValueColumnHolder> extractValueTypeAttributes(
			final String managedObjectTypeCode,
			final String managedObjectAttributeName,
			final Object valueTypeInstance)
	{
		final List<AttributeValueColumnHolder> result = new ArrayList<>();

		final Attribute attribute = typeSystem.getManagedObjectType(managedObjectTypeCode).getAttribute(managedObjectAttributeName);
		final ValueType valueType = (ValueType) (Object) attribute.getReferencedType();

		for (final Attribute valueTypeAttribute : valueType.getAttributes())
		{
			// Primitive member classes are widened to their wrappers, so a member declared as int
			// gets the class Integer and can hold a null value.
			final Class<?> attributeClass = ClassUtils.primitiveToWrapper(valueTypeAttribute.getClazz());
			final Object attributeValue;
			// When the whole value-type instance is null, every member holder still gets created
			// with a null value, so each of its columns receives a null when written.
			if (valueTypeInstance != null)
			{
				attributeValue = deploymentService.getValueTypeCreator()
						.retrieveSingleValueTypeValue(valueType, valueTypeAttribute.getName(), valueTypeInstance);
			}
			else
			{
				attributeValue = null;
			}
			final String dbColumnName = deploymentService
					.getValueTypeMemberColumnNameForEntity(attribute, valueTypeAttribute.getName());
			// The holder name is the entity attribute name, a dot, and the member name, for
			// example "address" and "city" become "address.city"; this name only drives the sort,
			// while the real column comes from dbColumnName.
			final String fakeAttributeName = managedObjectAttributeName + "." + valueTypeAttribute.getName();

			result.add(new AttributeValueColumnHolder(fakeAttributeName, attributeClass, attributeValue, dbColumnName));
		}

		return result;
	}

	public List<AttributeValueColumnHolder> getAttributes()
	{
		return attributes;
	}

	public List<LocalizedAttributeValueColumnHolder> getLocalizedAttributes()
	{
		return localizedAttributes;
	}

	public EntityRecord getRecord()
	{
		return record;
	}

	public String getTenant()
	{
		return tenant;
	}

	public ManagedObjectType getEntityType()
	{
		return type;
	}

	public TypeSystem getTypeSystem()
	{
		return typeSystem;
	}

	public DeploymentService getDeploymentService()
	{
		return deploymentService;
	}

	/**
	 * Only the record reference changes; the holders built in the constructor from the old record
	 * stay as they were.
	 */
	public void setRecord(final EntityRecord record)
	{
		this.record = record;
	}
}
