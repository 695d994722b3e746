/*
 * Builds property definitions from the property files that ResourceFetcher finds for
 * fileNamePattern. Each key is parsed as a parent type code and a name, and each value as a class
 * name with an optional localized suffix. readDefinitions reads each matching resource into its
 * own set, then merges that set into one result, throwing MetadataReadException when a type code
 * and name pair repeats across files. Failures while reading, parsing or loading classes also
 * surface as MetadataReadException.
 */
package com.calvitro.kernel.services.metadata.impl;

import com.calvitro.kernel.api.PropertyDefinition;
import com.calvitro.kernel.services.metadata.MetadataReadException;
import com.calvitro.kernel.services.metadata.MetadataReader;
import com.calvitro.kernel.utils.ResourceFetcher;

import java.io.InputStream;
import java.util.HashSet;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * Reader for static metadata defined in property files. Property name have pattern: <code>type_code</code>.
 * <code>attribute_name</code> and respective values hold canonical type name, eventually followed by
 * <code>[Localized]</code> suffix.
 */
public class PropertyMetadataReader implements MetadataReader
{
	private static final String PROPERTY_DESCRIPTION_SPLIT_REGEX = "\\.";
	private static final String LOCALIZED_PROPERTY_SUFFIX = "[Localized]";

	private static final int EXPECTED_TOKENS_NUMBER = 2;

	/**
	 * Handed unchanged to ResourceFetcher.fetchResources to select which resources are read.
	 */
	private String fileNamePattern;

	private ResourceFetcher resourceFetcher;

	@Override
	public Set<PropertyDefinition> readDefinitions()
	{
		//to avoid double definitions read metadata to temporary set first
		final Set<PropertyDefinition> resultDefinitions = new HashSet<PropertyDefinition>();

		for (final Resource resource : resourceFetcher.fetchResources(fileNamePattern))
		{
			final Set<PropertyDefinition> newDefinitions = readDefinitionsFromResource(resource);
			// Keys within a single bundle are already unique, so repeats can only be detected
			// across files here.
			mergeDefinitions(resultDefinitions, newDefinitions);
		}

		return resultDefinitions;
	}

	/**
	 * Reads properties from specified resource.
	 */
	protected Set<PropertyDefinition> readDefinitionsFromResource(final Resource resource)
	{
		// try-with-resources closes the stream, and any exception, including malformed content, is
		// wrapped with the file name.
		try (InputStream inputStream = resource.getInputStream())
		{
			return readDefinitionsFromResourceBundle(new PropertyResourceBundle(inputStream));
		}
		catch (final Exception ex)
		{
			throw new MetadataReadException("Cannot read data from " + resource.getFilename(), ex);
		}
	}

	/**
	 * Reads property definitions from resource bundle.
	 */
	protected Set<PropertyDefinition> readDefinitionsFromResourceBundle(final ResourceBundle resourceBundle)
	{
		final Set<PropertyDefinition> resultDefinitions = new HashSet<PropertyDefinition>();
		for (final String key : resourceBundle.keySet())
		{
			final String value = resourceBundle.getString(key);
			resultDefinitions.add(readDefinitionFromProperty(key, value));
		}

		return resultDefinitions;
	}

	/**
	 * Merges branch definitions into the main set, failing on repeated definitions.
	 */
	protected void mergeDefinitions(final Set<PropertyDefinition> mainList, final Set<PropertyDefinition> branchList)
	{
		for (final PropertyDefinition definition : branchList)
		{
			// contains relies on equality by type code and name, so the same property declared
			// with different types in two files still counts as a repeat.
			if (mainList.contains(definition))
			{
				throw new MetadataReadException("Repeated metadata definition for type: " + definition.getParentTypeCode()
						+ " property: " + definition.getName());
			}
			mainList.add(definition);
		}
	}


	protected PropertyDefinition readDefinitionFromProperty(final String key, final String value)
	{
		// Example: "Product.color" gives ["Product", "color"], while "color" or "a.b.c" gives a
		// token count other than 2 and fails.
		final String[] tokens = key.split(PROPERTY_DESCRIPTION_SPLIT_REGEX);
		if (tokens.length != EXPECTED_TOKENS_NUMBER)
		{
			throw new MetadataReadException("Wrong format of key: " + key);
		}

		final String parentTypeCode = tokens[0];
		final String name = tokens[1];
		// Example: the value "java.lang.String[Localized]" gives type java.lang.String and
		// localized true.
		final Class<?> type = getTypeOfProperty(value);
		final boolean localized = isPropertyLocalized(value);

		return new DefaultPropertyDefinition(parentTypeCode, name, type, localized);
	}

	private Class<?> getTypeOfProperty(final String typeDescription)
	{
		final String className = getPropertyClassName(typeDescription);
		try
		{
			// Class.forName needs a binary name, so a nested class must be written with "$".
			return Class.forName(className);
		}
		catch (final ClassNotFoundException ex)
		{
			throw new MetadataReadException("Cannot convert type " + className + " to class", ex);
		}
	}

	private boolean isPropertyLocalized(final String typeDescription)
	{
		// The match is case-sensitive and must sit at the very end of the value.
		return typeDescription.endsWith(LOCALIZED_PROPERTY_SUFFIX);
	}

	private String getPropertyClassName(final String typeDescription)
	{
		if (isPropertyLocalized(typeDescription))
		{
			// Because the value ends with the suffix, the substring drops the suffix and leaves
			// the class name before it.
			final int idx = typeDescription.indexOf(LOCALIZED_PROPERTY_SUFFIX);
			return typeDescription.substring(0, idx);
		}
		return typeDescription;
	}

	@Required
	public void setFileNamePattern(final String fileNamePattern)
	{
		this.fileNamePattern = fileNamePattern;
	}

	@Required
	public void setResourceFetcher(final ResourceFetcher resourceFetcher)
	{
		this.resourceFetcher = resourceFetcher;
	}

}
