/*
 * Exports a tenant's data as CSV files, one per type or per collection-like attribute, plus an
 * index file with the .mcsv extension that lists them. exportInternal walks the managed types and
 * streams each exported type's instances into files owned by one shared resources handler. It
 * skips abstract types, types persisted only as parts of others, and the tenant property type. The
 * handler collects a descriptor per file, and exportMCSVfile turns those descriptors into the
 * index. An IOException from a type or from the index is rethrown as SystemException.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.persistence.exporting.CsvSerializationService;
import com.calvitro.kernel.persistence.exporting.ExportService;
import com.calvitro.kernel.persistence.metadata.YTenantProperty;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.convert.ConversionService;

public class DefaultExportService implements ExportService
{

	private final TypeSystem typeSystem;
	private final PersistenceService persistenceService;
	private final CsvSerializationService csvSerializationService;
	private final ConversionService conversionService;
	private final PersistenceConfiguration persistenceConfiguration;
	/**
	 * Default languages for the two-argument exportData; they stay null until setCsvLanguages is
	 * called.
	 */
	private Set<String> csvLanguages;

	public DefaultExportService(final TypeSystem typeSystem, final PersistenceService persistenceService,
			final CsvSerializationService csvSerializationService, final ConversionService conversionService,
			final PersistenceConfiguration persistenceConfiguration)
	{
		this.typeSystem = typeSystem;
		this.persistenceService = persistenceService;
		this.csvSerializationService = csvSerializationService;
		this.conversionService = conversionService;
		this.persistenceConfiguration = persistenceConfiguration;
	}

	@Override
	public String exportData(final String tenantId, final String outputPath, final Set<String> languages)
	{
		try
		{
			return exportInternal(tenantId, outputPath, languages);
		}
		catch (final IOException ex)
		{
			throw new SystemException(ex);
		}
	}

	@Override
	public String exportData(final String tenantId, final String outputPath)
	{
		return exportData(tenantId, outputPath, csvLanguages);
	}

	private String exportInternal(final String tenantId, final String outputPath, final Set<String> languages) throws IOException
	{
		// try-with-resources closes the handler after the index is written, including when a
		// type's export throws.
		try (final ExportResourcesHandler exportResourcesHandler = new ExportResourcesHandler())
		{
			final Collection<ManagedObjectType> managedTypes = typeSystem.getManagedObjectTypes();
			for (final ManagedObjectType type : managedTypes)
			{
				// the tenant's properties are the kernel's state of the tenant (initialized, data loaded), not its data
				if (!type.isAbstract() && !type.getPersistenceInfo().isPartOfOnly()
						&& !YTenantProperty._TYPECODE.equals(type.getTypeCode()))
				{
					// Wrapping the IOException ends the whole loop at the first type that fails,
					// so later types are not exported.
					try
					{
						exportType(type, tenantId, outputPath, exportResourcesHandler, languages);
					}
					catch (final IOException ex)
					{
						throw new SystemException(ex);
					}
					finally
					{
						// Runs whether or not the type succeeded, so the files opened for this
						// type are released before the next type starts or the exception
						// propagates.
						exportResourcesHandler.closeResourcesForType(type.getTypeCode());
					}

				}
			}
			// Written last, because it lists the descriptors the handler gathered while every type
			// was exported.
			return exportMCSVfile(tenantId, outputPath, exportResourcesHandler);
		}
	}


	private void exportType(final ManagedObjectType type, final String tenantId, final String outputPath,
			final ExportResourcesHandler resourcesHandler, final Set<String> languages) throws IOException
	{

		// Criteria built only from the type code and tenant, so every instance of the type in that
		// tenant is read.
		final Criteria allInstances = new CriteriaQueryBuilder(type.getTypeCode(), tenantId).getCriteria();
		final boolean oneQuery = persistenceConfiguration.getEngineForTypeCode(type.getTypeCode())
				.supports(EngineFeature.COLLECTION_ATTRIBUTES_IN_ONE_QUERY);
		final ExportCallback exportCallback = new ExportCallback(type, resourcesHandler, csvSerializationService, outputPath);
		// Engines that can load collection attributes together with the entity get one pass over
		// all attribute names. The single export callback then receives everything.
		if (oneQuery)
		{
			persistenceService.iterate(allInstances, type.getAttributeNames(), languages, exportCallback);
		}
		else
		{
			// Otherwise each owned many-to-many relation, pure collection and map attribute gets
			// its own pass with an attribute-specific callback. The first matching branch decides
			// which pass an attribute gets.
			final Set<String> plainAttributes = new HashSet<>();
			for (final Attribute attribute : type.getAttributes())
			{
				if (attribute.isOwnedM2NRelation())
				{
					persistenceService.iterate(allInstances, Collections.singleton(attribute.getName()), languages,
							exportCallback.getAttributeCallback(attribute.getName()));

				}
				else if (attribute.isPureCollection())
				{
					persistenceService.iterate(allInstances, Collections.singleton(attribute.getName()), languages,
							exportCallback.getAttributeCallback(attribute.getName()));

				}
				else if (attribute.isMap())
				{
					persistenceService.iterate(allInstances, Collections.singleton(attribute.getName()), languages,
							exportCallback.getAttributeCallback(attribute.getName()));
				}
				else if (!attribute.isCollection())
				{
					// Non-collection attributes are gathered for one final entity pass after the
					// per-attribute passes.
					plainAttributes.add(attribute.getName());
				}
			}
			persistenceService.iterate(allInstances, plainAttributes, languages, exportCallback.getEntityCallback());
		}
	}

	private String exportMCSVfile(final String tenantId, final String outputPath,
			final ExportResourcesHandler resourcesHandler) throws IOException
	{
		// For example, tenant "t1" gives "export_t1.mcsv".
		final String fileName = "export_" + tenantId + ".mcsv";
		try (final Writer writer = resourcesHandler.getMCSVFileWriter(outputPath, fileName))
		{
			final String emptyCommentLine = "#" + System.lineSeparator();

			// The timestamp's text form depends on the Date-to-String converter registered in the
			// ConversionService.
			final String commentLine = "# Export for tenant: " + tenantId + ", executed at: "
					+ conversionService.convert(new Date(), String.class) + System.lineSeparator();

			writer.write(emptyCommentLine);
			writer.write(commentLine);
			writer.write(emptyCommentLine);

			// Sections come in a fixed order: entities, relations, maps, collections. Each has a
			// comment header followed by one line per file.
			writer.write("# entities: " + System.lineSeparator());

			for (final ExportResourcesHandler.ResourceDescriptor resourceDescriptor : resourcesHandler.getEntityResources())
			{
				// Metadata index 0 holds the type code. An entity line reads, for example,
				// "Product,file:a.csv".
				final String typeCode = resourceDescriptor.getMetadata().get(0);
				final String line = typeCode
						+ ","
						+ "file:"
						+ resourceDescriptor.getFileName()
						+ System.lineSeparator();
				writer.write(line);
			}

			writer.write("# relations: " + System.lineSeparator());

			for (final ExportResourcesHandler.ResourceDescriptor resourceDescriptor : resourcesHandler.getRelationResources())
			{
				final String typeCode = resourceDescriptor.getMetadata().get(0);
				// Index 1 holds the attribute name. The line becomes "Product.tags,file:b.csv",
				// and the dotted form is what DefaultMultiCsvSerializationService splits to find
				// the attribute.
				final String relationalAttributeName = resourceDescriptor.getMetadata().get(1);
				final String line = typeCode
						+ "."
						+ relationalAttributeName
						+ ","
						+ "file:"
						+ resourceDescriptor.getFileName()
						+ System.lineSeparator();
				writer.write(line);
			}

			writer.write("# maps: " + System.lineSeparator());

			for (final ExportResourcesHandler.ResourceDescriptor resourceDescriptor : resourcesHandler.getMapResources())
			{
				final String typeCode = resourceDescriptor.getMetadata().get(0);
				final String mapAttributeName = resourceDescriptor.getMetadata().get(1);
				final String line = typeCode
						+ "."
						+ mapAttributeName
						+ ","
						+ "file:"
						+ resourceDescriptor.getFileName()
						+ System.lineSeparator();
				writer.write(line);
			}

			writer.write("# collections: " + System.lineSeparator());

			for (final ExportResourcesHandler.ResourceDescriptor resourceDescriptor : resourcesHandler.getCollectionResources())
			{
				final String typeCode = resourceDescriptor.getMetadata().get(0);
				final String collectionAttributeName = resourceDescriptor.getMetadata().get(1);
				final String line = typeCode
						+ "."
						+ collectionAttributeName
						+ ","
						+ "file:"
						+ resourceDescriptor.getFileName()
						+ System.lineSeparator();
				writer.write(line);
			}

			writer.write(emptyCommentLine);
		}

		// Joined with "/" on every platform; for example, "/tmp" and tenant "t1" give
		// "/tmp/export_t1.mcsv".
		return outputPath + "/" + fileName;

	}

	public void setCsvLanguages(final Set<String> languages)
	{
		csvLanguages = languages;
	}



}
