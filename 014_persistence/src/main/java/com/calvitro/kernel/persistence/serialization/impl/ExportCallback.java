/*
 * Exports the records of exactly one managed type. The entity row goes through the CSV service
 * into the type's entity file, and each owned many-to-many, pure collection or map attribute goes
 * into its own file taken from the shared resources handler. processRecord drives both kinds of
 * callback for one record, while the two getters let a caller feed them separately. Each file's
 * header flag lives on its resource descriptor, so only the first row written to a file carries a
 * header, whichever callback writes it.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.exporting.CollectionData;
import com.calvitro.kernel.persistence.exporting.CsvSerializationService;
import com.calvitro.kernel.persistence.exporting.ManyToManyRelationData;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the records of one type to the csv files of an export: the entity row, and the rows of
 * its owned many-to-many relations, pure collections and maps. Records of subtypes are skipped;
 * they are exported with their own type.
 */
public class ExportCallback implements EntityRecordCallback
{
	private final ManagedObjectType type;
	private final ExportResourcesHandler resourcesHandler;
	private final CsvSerializationService csvSerializationService;
	private final String outputPath;

	public ExportCallback(final ManagedObjectType type, final ExportResourcesHandler resourcesHandler,
			final CsvSerializationService csvSerializationService, final String outputPath)
	{
		this.type = type;
		this.resourcesHandler = resourcesHandler;
		this.csvSerializationService = csvSerializationService;
		this.outputPath = outputPath;
	}

	/**
	 * Writes everything of a record read with all attributes.
	 */
	@Override
	public void processRecord(final EntityRecord record)
	{
		// The entity row comes before the attribute rows of the same record. A subtype record is
		// filtered out inside each callback rather than here.
		getEntityCallback().processRecord(record);
		for (final Attribute attribute : type.getAttributes())
		{
			// Other attributes are covered by the entity row, so they get no callback of their
			// own.
			if (attribute.isOwnedM2NRelation() || attribute.isPureCollection() || attribute.isMap())
			{
				getAttributeCallback(attribute.getName()).processRecord(record);
			}
		}
	}

	/**
	 * A callback writing the entity row (all attributes but maps and collections) of each record.
	 */
	public EntityRecordCallback getEntityCallback()
	{
		return new EntityRecordCallback()
		{
			@Override
			public void processRecord(final EntityRecord record)
			{
				if (isOfType(record))
				{
					try
					{
						final ExportResourcesHandler.ResourceDescriptor resource = resourcesHandler.getEntityResource(outputPath,
								type.getTypeCode());
						// A header is requested only while the descriptor says none was written.
						// The flag is set after serialize returns, so a failed first write leaves
						// it unset.
						csvSerializationService.serialize(type.getTypeCode(), record, !resource.isHeaderWritten(), resource.getWriter());
						resource.setHeaderWritten();
					}
					catch (final IOException e)
					{
						// The IOException leaves unchecked, wrapped in SystemException, since this
						// processRecord declares no checked exception.
						throw new SystemException(e);
					}
				}
			}
		};
	}

	/**
	 * A callback writing the rows of the given owned many-to-many relation, pure collection or map
	 * attribute of each record; empty values write nothing.
	 */
	public EntityRecordCallback getAttributeCallback(final String attributeName)
	{
		// The attribute is looked up once, when the callback is built, not for each record.
		final Attribute attribute = type.getAttribute(attributeName);
		return new EntityRecordCallback()
		{
			@Override
			public void processRecord(final EntityRecord record)
			{
				if (isOfType(record))
				{
					try
					{
						writeAttribute(attribute, record);
					}
					catch (final IOException e)
					{
						throw new SystemException(e);
					}
				}
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void writeAttribute(final Attribute attribute, final EntityRecord record) throws IOException
	{
		final Object value = record.getAttribute(attribute.getName());
		final HybrisId ownerId = record.getHybrisId();
		// The branches are tried in order: map, then owned many-to-many, then pure collection. An
		// attribute of none of these kinds writes nothing, and a null or empty value opens no
		// file.
		if (attribute.isMap())
		{
			final Map<Object, Object> map = (Map<Object, Object>) value;
			if (map != null && !map.isEmpty())
			{
				final ExportResourcesHandler.ResourceDescriptor resource = resourcesHandler.getMapResource(outputPath,
						type.getTypeCode(), attribute.getName());
				csvSerializationService.serializeMap(ownerId, map, (MapAttribute) attribute, !resource.isHeaderWritten(),
						resource.getWriter());
				resource.setHeaderWritten();
			}
		}
		else if (attribute.isOwnedM2NRelation())
		{
			final Collection<HybrisId> counterPartIds = (Collection<HybrisId>) value;
			if (counterPartIds != null && !counterPartIds.isEmpty())
			{
				final ExportResourcesHandler.ResourceDescriptor resource = resourcesHandler.getRelationResource(outputPath,
						type.getTypeCode(), attribute.getName());
				// The counterpart type code passed alongside is that of the type enclosing the
				// relation's other end.
				final String counterPartTypeCode = attribute.getRelationEnd().getCounterPart().getEnclosingType().getTypeCode();
				csvSerializationService.serializeMany2ManyRelation(type.getTypeCode(), counterPartTypeCode,
						new ManyToManyRelationData(ownerId, counterPartIds), !resource.isHeaderWritten(), resource.getWriter());
				resource.setHeaderWritten();
			}
		}
		else if (attribute.isPureCollection())
		{
			final Collection<Object> values = (Collection<Object>) value;
			if (values != null && !values.isEmpty())
			{
				final ExportResourcesHandler.ResourceDescriptor resource = resourcesHandler.getCollectionResource(outputPath,
						type.getTypeCode(), attribute.getName());
				csvSerializationService.serializeCollection(new CollectionData(ownerId, attribute.getName(), values),
						(CollectionAttribute) attribute, !resource.isHeaderWritten(), resource.getWriter());
				resource.setHeaderWritten();
			}
		}
	}

	private boolean isOfType(final EntityRecord record)
	{
		// This is an exact type code match, so a record whose id carries a subtype's code, say
		// SpecialOrder under type Order, fails. A record without an id is never written.
		return record.getHybrisId() != null && type.getTypeCode().equals(record.getHybrisId().getTypeCode());
	}
}
