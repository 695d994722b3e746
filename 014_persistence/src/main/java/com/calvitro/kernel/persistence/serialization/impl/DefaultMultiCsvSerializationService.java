/*
 * Reads an index file in mcsv format line by line and hands each listed CSV file to the delegate
 * CSV service. Lines starting with "$" declare directives, of which only emptyString is accepted,
 * and they apply to all later lines. Lines starting with "#" and blank lines are skipped, and
 * every other line must read "code,path". A code with a dot names a type and an attribute and is
 * routed by attribute kind to map, collection or many-to-many relation handling; a plain code is
 * an entity type. Paths resolve against the index resource, and any failure is rethrown as
 * SerializationException carrying the line number and content.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.exporting.AttributeAwareMapData;
import com.calvitro.kernel.persistence.exporting.CollectionData;
import com.calvitro.kernel.persistence.exporting.CsvSerializationService;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.exporting.ManyToManyRelationData;
import com.calvitro.kernel.persistence.exporting.MapData;
import com.calvitro.kernel.persistence.exporting.MultiCsvSerializationService;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Service for handling serialization/deserialization of mcsv files
 */
public class DefaultMultiCsvSerializationService implements MultiCsvSerializationService
{

	/**
	 * Separates the code cell from the path cell of an index line.
	 */
	private static final String LINE_SEPARATOR = ",";
	private static final String COMMENT_CHARACTER = "#";
	private static final String RELATION_SEPARATOR = ".";
	private static final String DIRECTIVE_CHARACTER = "$";
	private static final String DIRECTIVE_SEPARATOR = "=";
	private CsvSerializationService csvSerializationService;
	/**
	 * Default loader for absolute and classpath paths; setResolver can replace it.
	 */
	private ResourceLoader resolver = new DefaultResourceLoader();
	private TypeSystem typeSystem;


	@Override
	public void deserialize(final DeserializationCallback<EntityRecord> entityCallback,
			final DeserializationCallback<ManyToManyRelationData> relationCallback,
			final DeserializationCallback<AttributeAwareMapData<?, ?>> mapCallback,
			final DeserializationCallback<CollectionData> collectionCallback, final Resource resource) throws IOException
	{

		// Stays null until the first directive line, so data lines that come before any directive
		// are passed null directives.
		Map<String, String> directives = null;
		String inputLine = null;
		long lineNumber = 0;

		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), "UTF-8")))
		{
			inputLine = reader.readLine();
			while (inputLine != null)
			{
				lineNumber++;
				if (inputLine.startsWith(DIRECTIVE_CHARACTER))
				{
					if (directives == null)
					{
						directives = new HashMap<>();
					}
					// acquireDirectives returns a new map, so a directive affects only the lines
					// after it. For example, "$emptyString=<E>" yields {emptyString=<E>}.
					directives = acquireDirectives(inputLine, directives);
				}
				else if (!inputLine.startsWith(COMMENT_CHARACTER) && StringUtils.isNotBlank(inputLine))
				{
					deserializeInternal(entityCallback, relationCallback, mapCallback, collectionCallback, resource, inputLine,
							directives);
				}
				inputLine = reader.readLine();
			}
		}
		catch (final Exception e)
		{
			// Catches every exception, including SerializationException from nested calls, and
			// reports the last counted line. For example: "line [3] content [Foo,file:x.csv]".
			throw new SerializationException(
					"line [" + lineNumber + "] content [" + inputLine + "]\nCaused by: " + e.getMessage(), e);
		}
	}

	/**
	 * Resolves a resource path against the main mcsv file.
	 * <p>
	 * Classpath resources, URLs and absolute 'file:' paths are loaded through the resolver; all other paths are taken
	 * relative to the main mcsv file.
	 *
	 * @param parentResource
	 *           main mcsv file resource.
	 * @param relativePath
	 *           path to the resource.
	 * @return resolved resource.
	 */
	private Resource resolveResource(final Resource parentResource, final String relativePath) throws IOException
	{
		Resource resource;
		// A "file:" path without "://" is absolute when the rest contains a colon or starts with a
		// slash or backslash. For example, "file:/d/a.csv" or "file:C:\a.csv" goes to the
		// resolver, while "file:a.csv" resolves as "a.csv" next to the index file.
		if (relativePath.startsWith("file:") && !relativePath.contains("://"))
		{
			final String name = relativePath.substring("file:".length());
			if (name.contains(":") || name.startsWith("/") || name.startsWith("\\"))
			{
				resource = resolver.getResource(relativePath);
			}
			else
			{
				resource = parentResource.createRelative(name);
			}
		}
		else if (relativePath.startsWith("classpath*:")
				|| relativePath.startsWith("classpath:") || relativePath.contains("://"))
		{
			resource = resolver.getResource(relativePath);
		}
		else
		{
			// Any other plain path, such as "sub/a.csv", is taken relative to the index file.
			resource = parentResource.createRelative(relativePath);
		}

		if (resource == null)
		{
			throw new SerializationException("Cannot find resource " + relativePath);
		}

		return resource;
	}

	/**
	 * perform internal deserialization on each line of config file
	 *
	 * @param inputLine
	 *           - single line content of config file
	 */
	private void deserializeInternal(final DeserializationCallback<EntityRecord> entityCallback,
			final DeserializationCallback<ManyToManyRelationData> relationCallback,
			final DeserializationCallback<AttributeAwareMapData<?, ?>> mapCallback,
			final DeserializationCallback<CollectionData> collectionCallback, final Resource mcsvResource, final String inputLine,
			final Map<String, String> directives) throws IOException
	{
		// inputLine is in mcsv format
		final String[] cells = inputLine.split(LINE_SEPARATOR);
		// Exactly two cells are required, so a path containing a comma is rejected. "Foo," is also
		// rejected, because String.split drops trailing empty cells and leaves one.
		if (cells.length != 2)
		{
			throw new SerializationException("Not supported mcsv format");
		}
		final String typeString = cells[0];
		final String resourceName = cells[1];

		final Resource resource = resolveResource(mcsvResource, resourceName);
		// The CSV stream is closed once the delegate returns, whichever branch ran.
		try (final InputStream inputStream = resource.getInputStream())
		{
			if (typeString.contains(RELATION_SEPARATOR))
			{
				// The dot is escaped because split takes a regex. "Product.tags" gives two parts,
				// while "a.b.c" gives three and is rejected.
				final String[] relationAttributeNameSplitted = typeString.split("\\" + RELATION_SEPARATOR);
				if (relationAttributeNameSplitted.length != 2)
				{
					throw new SerializationException("Not supported mcsv relation format");
				}
				final ManagedObjectType managedObjectType = typeSystem
						.getManagedObjectType(relationAttributeNameSplitted[0]);
				if (managedObjectType == null)
				{
					throw new IllegalStateException("Cannot deserialize line: No type found: " + relationAttributeNameSplitted[0]);
				}

				final Attribute attribute = managedObjectType.getAttribute(relationAttributeNameSplitted[1]);
				if (attribute == null)
				{
					throw new IllegalStateException("Cannot deserialize line: No attribute found: " + typeString);
				}
				// Maps are checked before collections; any other attribute is treated as a
				// many-to-many relation and is read without directives.
				if (attribute.isMap())
				{
					deserializeMap(mapCallback, (MapAttribute) attribute, inputStream, directives);
				}
				else if (attribute.isCollection())
				{
					deserializeCollection(collectionCallback, (CollectionAttribute) attribute, inputStream, directives);
				}
				else
				{
					deserializeRelation(relationCallback, attribute, inputStream);
				}
			}
			else
			{
				deserializeEntity(entityCallback, typeString, inputStream, directives);
			}
		}
	}

	/**
	 * Returns a copy of the given directives extended by the directive declared in the given line.
	 */
	private Map<String, String> acquireDirectives(final String inputLine, final Map<String, String> directives)
	{
		// Copies the input so the map already passed to earlier lines stays unchanged.
		final Map<String, String> result = new HashMap<>(directives);
		// Splits on "=", so a value containing "=" gives more than two cells, and an empty value
		// as in "$emptyString=" gives one cell; both are rejected.
		final String[] cells = inputLine.split(DIRECTIVE_SEPARATOR);
		if (cells.length != 2)
		{
			throw new SerializationException("Not supported mcsv format");
		}
		// Drops the leading "$" to get the directive's name.
		final String directiveName = cells[0].substring(1);
		if (!directiveName.equals("emptyString"))
		{
			throw new SerializationException(directiveName + " directive not supported! Only the: " + "emptyString"
					+ " is allowed.");
		}
		final String directiveValue = cells[1];
		result.put(directiveName, directiveValue);
		return result;
	}

	private void deserializeEntity(final DeserializationCallback<EntityRecord> entityCallback, final String typeCode,
			final InputStream inputStream, final Map<String, String> directives) throws IOException
	{

		csvSerializationService.deserialize(entityCallback, typeCode, inputStream, directives);
	}

	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	private void deserializeMap(final DeserializationCallback<AttributeAwareMapData<?, ?>> mapCallback,
			final MapAttribute mapAttribute, final InputStream inputStream, final Map<String, String> directives)
			throws IOException
	{
		// A raw-typed adapter that tags each MapData with the attribute name before forwarding it
		// to the caller's callback.
		final DeserializationCallback callback = new DeserializationCallback<MapData<?, ?>>()
		{
			@Override
			public void handleDeserializedData(final MapData<?, ?> data)
			{
				mapCallback.handleDeserializedData(new AttributeAwareMapData<>(mapAttribute.getName(), data));
			}
		};

		csvSerializationService.deserializeMap(callback, mapAttribute, inputStream, directives);
	}

	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	private void deserializeCollection(final DeserializationCallback<CollectionData> collectionCallback,
			final CollectionAttribute attribute, final InputStream inputStream, final Map<String, String> directives)
			throws IOException
	{
		// The element class is passed along so the delegate can convert the cell values.
		final Class valueType = attribute.getElementClass();
		csvSerializationService.deserializeCollection(collectionCallback, attribute, valueType, inputStream, directives);
	}

	private void deserializeRelation(final DeserializationCallback<ManyToManyRelationData> relationCallback,
			final Attribute relation, final InputStream inputStream) throws IOException
	{
		String ownerType = null;
		String relationAttributeAttributeName = null;
		String counterPartType = null;

		// Always reports the relation from the owner's side, whichever end the index line named.
		// If the line names the non-owning attribute, the owner type and attribute name come from
		// the counterpart end, and this attribute's type becomes the counterpart type.
		if (relation.getRelationEnd().isOwner())
		{
			ownerType = relation.getEnclosingType().getTypeCode();
			relationAttributeAttributeName = relation.getName();
			counterPartType = relation.getRelationEnd().getCounterPart().getEnclosingType().getTypeCode();
		}
		else
		{
			ownerType = relation.getRelationEnd().getCounterPart().getEnclosingType().getTypeCode();
			relationAttributeAttributeName = relation.getRelationEnd().getCounterPart().getName();
			counterPartType = relation.getEnclosingType().getTypeCode();
		}
		csvSerializationService.deserializeMany2ManyRelation(relationCallback, ownerType, counterPartType,
				relationAttributeAttributeName, inputStream);
	}

	@Required
	public void setCsvSerializationService(final CsvSerializationService csvSerializationService)
	{
		this.csvSerializationService = csvSerializationService;
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	/**
	 * Replaces the loader used for absolute file, classpath and URL paths.
	 */
	public void setResolver(final ResourceLoader resolver)
	{
		this.resolver = resolver;
	}

}
