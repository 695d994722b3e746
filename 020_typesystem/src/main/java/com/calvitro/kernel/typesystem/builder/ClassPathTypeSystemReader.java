package com.calvitro.kernel.typesystem.builder;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.typesystem.SchemaValidator;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.creator.TypeSystemCreator;
import com.calvitro.kernel.utils.ClasspathScanningResourceFetcher;
import com.calvitro.kernel.utils.DomainExtension;
import com.calvitro.kernel.utils.ResourceFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Creates a {@link TypeSystem} by reading the domain.xml files from the classpath.
 */

public class ClassPathTypeSystemReader {
	private static final Logger LOG = LoggerFactory.getLogger(ClassPathTypeSystemReader.class);

	/**
	 * Both collaborators are set through setters and readTypeSystem uses both, so they must be set
	 * before any read.
	 */
	private SchemaValidator schemaValidator;
	private TypeDefinitionReader definitionReader;

	/** extension infos initialized in the constructor */
	private final List<DomainExtension> extensions;

	/**
	 * Creates a reader from whose domain.xml files a {@link TypeSystem} can be loaded using the
	 * {@link #readTypeSystem() readTypeSystem} method. The constructor looks for domain.xml files on the
	 * <code>classpath</code> and keeps only those that belong to one of the given <code>extensions</code>.
	 *
	 * @param typesystemExtensions
	 *           comma separated list of typesystem extensions to be loaded.
	 */
	public ClassPathTypeSystemReader(final String typesystemExtensions)
	{
		// Entries are trimmed and empty ones dropped, so "a, ,b" gives a and b. A blank string
		// gives no names, which findExtensions treats as "accept every domain file".
		final List<DomainExtension> extensionsToProccess = findExtensions(Splitter.on(',').trimResults().omitEmptyStrings()
				.split(typesystemExtensions));
		extensions = Collections.unmodifiableList(extensionsToProccess);
	}

	/**
	 * unmodifiableList is a view, so later changes to the caller's list still show through.
	 */
	public ClassPathTypeSystemReader(final List<DomainExtension> extensions)
	{
		this.extensions = Collections.unmodifiableList(extensions);
	}

	/**
	 * Reads all domain.xml config files from given extensions and generates a consistent typesystem.
	 *
	 * @param extensionsToRead
	 *           list of all extensions to read.
	 *
	 * @return {@link TypeSystem} representing the types declared in the given extensions
	 */
	public TypeSystem readTypeSystem(final List<DomainExtension> extensionsToRead) {
		LOG.info("Reading typeSystem from classpath");
		final long start = System.currentTimeMillis();

		LOG.trace("Validating item definitions for all extensions");
		// Every extension is validated before any is parsed, so one schema failure stops the read
		// before anything is populated.
		schemaValidator.validateExtensions(extensionsToRead);

		LOG.trace("Parsing item definitions");
		final TypeSystemPopulator populator = new TypeSystemPopulator();

		// Add our domain directly
		populator.addExtension("hybris-type-system", new TypeSystemCreator().createTypeSystem());

		// Add client specific domains
		for (final DomainExtension extension : extensionsToRead) {
			LOG.info("  " + extension.toString());
			for (final org.springframework.core.io.Resource resource : extension.getDomainResources()) {
				LOG.info("    Resource : " + resource.getDescription());
			}

			populator.addExtension(extension.getName(), definitionReader.readDefinitionForExtension(extension));
		}

		LOG.trace("Transforming OXM tree");

		final TypeSystem typeSystem = populator.populate();

		LOG.info("Typesystem created in: " + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - start));

		return typeSystem;
	}

	/**
	 * Reads all domain.xml config files of the detected extensions and generates a consistent typesystem.
	 *
	 * @return {@link TypeSystem} representing the types declared in the detected extensions
	 */
	public TypeSystem readTypeSystem() {
		// Reads only the extensions detected at construction.
		return readTypeSystemFromClassPath(Collections.EMPTY_LIST);
	}

	/**
	 * Reads the type system of the detected extensions together with the additional extensions.
	 * 
	 * @param additionalExtensions
	 *           list of additional extensions to be added to the set in {@link #extensions}.
	 * @return TypeSystem based on the detected extensions, extended by <code>additionalExtensions</code>.
	 */
	public TypeSystem readTypeSystemFromClassPath(List<DomainExtension> additionalExtensions) {
		// The set drops an additional extension equal to a detected one. Extensions reach
		// readTypeSystem in hash order, not classpath order.
		final Set<DomainExtension> extensionInfos = new HashSet<DomainExtension>(getExtensions());
		extensionInfos.addAll(additionalExtensions);
		return readTypeSystem(new ArrayList<DomainExtension>(extensionInfos));
	}


	/**
	 * Find extensions while reading all the {@link DomainExtension} listed on the classpath.
	 */
	private List<DomainExtension> findExtensions(final Iterable<String> typesystemExtensions)
	{
		final Set<String> typeSystemExtensionNames = new HashSet<String>();
		if (typesystemExtensions != null)
		{
			for (final String extension : typesystemExtensions)
			{
				LOG.info("Adding extension [" + extension + "]");
				typeSystemExtensionNames.add(extension.trim());
			}
		}
		final ListMultimap<String, org.springframework.core.io.Resource> multimap = ArrayListMultimap.create();

		final Map<String, org.springframework.core.io.Resource> files = new HashMap<String, org.springframework.core.io.Resource>();
		final List<DomainExtension> extensionInfos = new ArrayList<DomainExtension>();


		final ResourceFetcher fetcher = new ClasspathScanningResourceFetcher();
		for (final org.springframework.core.io.Resource resource : fetcher.fetchResources("/META-INF/*-domain.xml"))
		{
			final String filename = resource.getFilename();
			// Example: "catalog-domain.xml" gives "catalog". A name without "-domain.xml" throws
			// IllegalArgumentException.
			final String extensionName = getExtensionName(filename);
			// the 'kernel-metadata' domain xml is always visible
			if (typeSystemExtensionNames.size() == 0 || typeSystemExtensionNames.contains(extensionName)
					|| extensionName.equals("kernel-metadata"))
			{
				// The same file name from two classpath locations is tolerated only if both
				// contents are identical, and then only the first is kept. Differing content
				// throws. Both files are read fully into memory to compare.
				if (files.containsKey(filename))
				{
					InputStream oldIn = null;
					InputStream newIn = null;
					try
					{
						oldIn = files.get(filename).getInputStream();
						final String oldFile = IOUtils.toString(oldIn);
						newIn = resource.getInputStream();
						final String newFile = IOUtils.toString(newIn);

						if (!oldFile.equals(newFile))
						{
							throw new SystemException("Different domain.xml files with the same name detected on classpath:\n"
									+ files.get(filename).getURI().toString() + "\n" + resource.getURI().toString());
						}
					}
					catch (final IOException e)
					{
						throw new IllegalArgumentException("Cannot read domain.xml file.\n" + e.getMessage(), e);
					}
					finally
					{
						IOUtils.closeQuietly(oldIn);
						IOUtils.closeQuietly(newIn);
					}
				}
				else
				{
					files.put(filename, resource);
					multimap.put(extensionName, resource);
				}
			}
		}
		// map entries to extension objects
		for (final String extName : multimap.keySet())
		{
			extensionInfos.add(new DomainExtension(extName, multimap.get(extName)));
		}
		return extensionInfos;
	}

	/**
	 * @return the name of the extension that is used to separate each {@link DomainExtension}.
	 */
	public String getExtensionName(final String fileName)
	{
		// Uses the first occurrence of the suffix and keeps everything before it.
		final int idx = fileName.indexOf("-domain.xml");
		if (idx < 0)
		{
			throw new IllegalArgumentException("Cannot extract extension name, illegal file name: " + fileName);
		}
		return fileName.substring(0, idx);
	}

	/**
	 * Returns list of detected extensions
	 */
	public List<DomainExtension> getExtensions()
	{
		return extensions;
	}

	public final void setSchemaValidator(SchemaValidator schemaValidator)
	{
		this.schemaValidator = schemaValidator;
	}

	public final void setDefinitionReader(TypeDefinitionReader definitionReader)
	{
		this.definitionReader = definitionReader;
	}
}
