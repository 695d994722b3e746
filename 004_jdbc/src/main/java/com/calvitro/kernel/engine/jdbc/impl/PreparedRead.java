/*
 * Works out, for one id, which attributes a read needs and which table columns hold them. With no
 * attribute names given, it takes every attribute of the id's type. All classification happens
 * once in the constructor, and the getters return the filled lists. Localized and schemaless names
 * are only collected, never given columns, and map and collection attributes are left out
 * altogether.
 */
package com.calvitro.kernel.engine.jdbc.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.DynamicAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PreparedRead
{
	/**
	 * A value-type attribute adds one entry here but one column per member to columns, so the two
	 * lists do not line up by index.
	 */
	private final List<Attribute> attributes = new ArrayList<>();
	private final List<String> columns = new ArrayList<>();
	private final List<String> localizedAttributes = new ArrayList<>();
	private final List<String> schemalessAttributes = new ArrayList<>();
	private final Set<String> languages;
	private final Set<String> attributeNames;
	private final HybrisId id;
	private final TypeSystem typeSystem;
	private final DeploymentService deploymentService;

	public PreparedRead(final TypeSystem typeSystem, final DeploymentService deploymentService, final HybrisId id,
						final Set<String> attributeNames, final Set<String> languages)
	{
		this.id = id;
		this.attributeNames = attributeNames;
		this.languages = languages;
		this.typeSystem = typeSystem;
		this.deploymentService = deploymentService;
		init();
	}

	public String getTableName()
	{
		return deploymentService.getTableName(id.getTypeCode());
	}

	private void init()
	{
		// A null set means every attribute name known to the type; an empty set yields empty
		// lists.
		final Set<String> attributesToProcess = attributeNames != null ? attributeNames : typeSystem.getManagedObjectType(
				id.getTypeCode()).getAttributeNames();

		for (final String attributeName : attributesToProcess)
		{
			final Attribute attribute = typeSystem.getManagedObjectType(id.getTypeCode()).getAttribute(attributeName);
			if (attribute != null)
			{
				// Localized attributes get no column here; only their names are kept.
				if (attribute.getModifierInfo().isLocalized())
				{
					localizedAttributes.add(attributeName);
				}
				else
				{
					if (attribute.isMap() || attribute.isCollection())
					{
						continue;
					}
					if (attribute.isValueType())
					{
						// Each member of the value type maps to its own column, all named through
						// the deployment service for this attribute.
						final ValueType valueType = (ValueType) (Object) attribute.getReferencedType();
						for (final Attribute valueTypeAttribute : valueType.getAttributes())
						{
							columns.add(deploymentService.getValueTypeMemberColumnNameForEntity(attribute, valueTypeAttribute.getName()));
						}
					}
					else
					{
						columns.add(deploymentService.getColumnName(id.getTypeCode(), attributeName));
					}
					attributes.add(attribute);
				}
			}
			else
			{
				// A name unknown to the type and without the property prefix becomes a
				// String-typed dynamic attribute whose column has the same name as the attribute.
				if (!attributeName.startsWith(PropertyAware.PROPERTY.name()))
				{
					attributes.add(new DynamicAttribute(attributeName, false, String.class));
					columns.add(attributeName);
				}
				else
				{
					// The bare property name is skipped. Any longer name loses the prefix plus one
					// separator character, so prefix + "." + "color" is kept as "color".
					if (!PropertyAware.PROPERTY.name().equals(attributeName))
					{
						schemalessAttributes.add(attributeName.substring(PropertyAware.PROPERTY.name().length() + 1));
					}
				}
			}
		}
	}

	public List<Attribute> getAttributes()
	{
		return attributes;
	}

	public List<String> getColumns()
	{
		return columns;
	}

	public List<String> getLocalizedAttributes()
	{
		return localizedAttributes;
	}

	public List<String> getSchemalessAttributes()
	{
		return schemalessAttributes;
	}

	public Set<String> getLanguages()
	{
		return languages;
	}

	public Set<String> getAttributeNames()
	{
		return attributeNames;
	}

	public HybrisId getId()
	{
		return id;
	}
}
