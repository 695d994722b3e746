/*
 * Reads and writes entity records as JSON with the Flexjson library. serialize drains the iterator
 * into a list and writes it as one JSON array, leaving out tenant fields and the records'
 * attribute names. deserialize builds records through the injected object factory and passes each
 * one to the callback.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.exporting.JsonSerializationService;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;
import flexjson.transformer.IterableTransformer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;

public class DefaultJsonSerializationService implements JsonSerializationService
{

	/**
	 * Factory that Flexjson uses to instantiate EntityRecord objects during deserialization.
	 */
	private JsonObjectFactory jsonObjectFactory;

	@Override
	public void deserialize(final DeserializationCallback<EntityRecord> callback, final Reader inputStream) throws IOException
	{

		final Object object = new JSONDeserializer().use(EntityRecord.class, jsonObjectFactory).deserialize(inputStream);

		// A top-level JSON array gives a collection whose records are handed over in order, and a
		// single object gives one record. Anything else, including null, raises IOException.
		if (object instanceof Collection)
		{
			final Collection<EntityRecord> records = (Collection<EntityRecord>) object;
			for (final EntityRecord record : records)
			{
				callback.handleDeserializedData(record);
			}
		}
		else if (object instanceof EntityRecord)
		{
			callback.handleDeserializedData((EntityRecord) object);
		}
		else
		{
			throw new IOException("Unknown deserialized type: " + object);
		}
	}

	@Override
	public void serialize(final Iterator<EntityRecord> recordsIterator, final Writer writer) throws IOException
	{

		// Every record is held in memory before anything is written, because the serializer is
		// given the whole list at once.
		final List<EntityRecord> list = new ArrayList<>();
		while (recordsIterator.hasNext())
		{
			final EntityRecord model = recordsIterator.next();
			list.add(model);
		}
		// first, transform all iterables, then exclude tenant for hybrisId
		// finally exclude tenant and attributes for EntityRecord
		new JSONSerializer().transform(new IterableTransformer(), Iterable.class)
				.transform(new ExcludingTransformer("tenant"), HybrisId.class)
				.transform(new ExcludingTransformer("tenant", "attributeNames"), EntityRecord.class).include("valuesMap.*")
				.serialize(list, writer);
		// Flushes so the output reaches the underlying writer; the writer is not closed and stays
		// with the caller.
		writer.flush();
	}

	@Required
	public void setJsonObjectFactory(final JsonObjectFactory jsonModelObjectFactory)
	{
		this.jsonObjectFactory = jsonModelObjectFactory;
	}

}
