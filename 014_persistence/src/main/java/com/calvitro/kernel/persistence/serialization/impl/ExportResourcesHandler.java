package com.calvitro.kernel.persistence.serialization.impl;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the csv files of one export: one file per type for its entities and one per type and
 * attribute for many-to-many relations, maps and collections. A file is created when its first
 * row is written and stays listed (for the mcsv index) after it is closed.
 */
public class ExportResourcesHandler implements Closeable
{
	private static final String CSV_EXTENSION = ".csv";

	private final Map<String, ResourceDescriptor> entityResources = new LinkedHashMap<>();
	private final Map<String, ResourceDescriptor> relationResources = new LinkedHashMap<>();
	private final Map<String, ResourceDescriptor> mapResources = new LinkedHashMap<>();
	private final Map<String, ResourceDescriptor> collectionResources = new LinkedHashMap<>();

	/**
	 * The entity file of a type, metadata [typeCode].
	 */
	public ResourceDescriptor getEntityResource(final String outputPath, final String typeCode) throws IOException
	{
		return getResource(entityResources, outputPath, typeCode);
	}

	/**
	 * The many-to-many relation file of a type's owning attribute, metadata [typeCode, attributeName].
	 */
	public ResourceDescriptor getRelationResource(final String outputPath, final String typeCode, final String attributeName)
			throws IOException
	{
		return getResource(relationResources, outputPath, typeCode, attributeName);
	}

	/**
	 * The file of a type's map attribute, metadata [typeCode, attributeName].
	 */
	public ResourceDescriptor getMapResource(final String outputPath, final String typeCode, final String attributeName)
			throws IOException
	{
		return getResource(mapResources, outputPath, typeCode, attributeName);
	}

	/**
	 * The file of a type's collection attribute, metadata [typeCode, attributeName].
	 */
	public ResourceDescriptor getCollectionResource(final String outputPath, final String typeCode, final String attributeName)
			throws IOException
	{
		return getResource(collectionResources, outputPath, typeCode, attributeName);
	}

	public Collection<ResourceDescriptor> getEntityResources()
	{
		return Collections.unmodifiableCollection(entityResources.values());
	}

	public Collection<ResourceDescriptor> getRelationResources()
	{
		return Collections.unmodifiableCollection(relationResources.values());
	}

	public Collection<ResourceDescriptor> getMapResources()
	{
		return Collections.unmodifiableCollection(mapResources.values());
	}

	public Collection<ResourceDescriptor> getCollectionResources()
	{
		return Collections.unmodifiableCollection(collectionResources.values());
	}

	/**
	 * A writer for the mcsv index file; the caller closes it.
	 */
	public Writer getMCSVFileWriter(final String outputPath, final String fileName) throws IOException
	{
		return openWriter(outputPath, fileName);
	}

	/**
	 * Closes the files of the given type; they stay listed.
	 */
	public void closeResourcesForType(final String typeCode) throws IOException
	{
		for (final Map<String, ResourceDescriptor> resources : allResources())
		{
			for (final ResourceDescriptor resource : resources.values())
			{
				if (typeCode.equals(resource.getMetadata().get(0)))
				{
					resource.close();
				}
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		IOException failure = null;
		for (final Map<String, ResourceDescriptor> resources : allResources())
		{
			for (final ResourceDescriptor resource : resources.values())
			{
				try
				{
					resource.close();
				}
				catch (final IOException e)
				{
					failure = e;
				}
			}
		}
		if (failure != null)
		{
			throw failure;
		}
	}

	private List<Map<String, ResourceDescriptor>> allResources()
	{
		return Arrays.asList(entityResources, relationResources, mapResources, collectionResources);
	}

	private ResourceDescriptor getResource(final Map<String, ResourceDescriptor> resources, final String outputPath,
			final String... metadata) throws IOException
	{
		final String fileName = String.join(".", metadata) + CSV_EXTENSION;
		ResourceDescriptor resource = resources.get(fileName);
		if (resource == null)
		{
			resource = new ResourceDescriptor(fileName, Arrays.asList(metadata), openWriter(outputPath, fileName));
			resources.put(fileName, resource);
		}
		return resource;
	}

	private Writer openWriter(final String outputPath, final String fileName) throws IOException
	{
		final File directory = new File(outputPath);
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			throw new IOException("Cannot create export directory " + directory);
		}
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(directory, fileName)), StandardCharsets.UTF_8));
	}

	/**
	 * One exported csv file: its name (relative to the export directory), what it holds (type code,
	 * then the attribute name for relation, map and collection files) and its writer while open.
	 */
	public static class ResourceDescriptor
	{
		private final String fileName;
		private final List<String> metadata;
		private Writer writer;
		private boolean headerWritten;

		ResourceDescriptor(final String fileName, final List<String> metadata, final Writer writer)
		{
			this.fileName = fileName;
			this.metadata = metadata;
			this.writer = writer;
		}

		public String getFileName()
		{
			return fileName;
		}

		public List<String> getMetadata()
		{
			return metadata;
		}

		/**
		 * @throws IllegalStateException when the file has been closed
		 */
		public Writer getWriter()
		{
			if (writer == null)
			{
				throw new IllegalStateException("Export file " + fileName + " is already closed");
			}
			return writer;
		}

		public boolean isHeaderWritten()
		{
			return headerWritten;
		}

		public void setHeaderWritten()
		{
			headerWritten = true;
		}

		void close() throws IOException
		{
			if (writer != null)
			{
				final Writer toClose = writer;
				writer = null;
				toClose.close();
			}
		}
	}
}
