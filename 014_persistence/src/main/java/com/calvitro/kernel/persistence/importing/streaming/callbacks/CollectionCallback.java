package com.calvitro.kernel.persistence.importing.streaming.callbacks;

import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.exporting.CollectionData;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;
import com.calvitro.kernel.utils.ChangeAwareCollection;
import com.calvitro.kernel.utils.CollectionFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Deserialization callback for collection data. It invokes importing chain with an entity-like map
 * identified by the owner id, having the collection attribute name as key and a touched change-aware collection
 * of the values as value. This way we "update" the owner entity with the collection content.
 */
public class CollectionCallback implements DeserializationCallback<CollectionData>
{
	private final ProcessorChain processor;

	public CollectionCallback(final ProcessorChain importChain)
	{
		this.processor = importChain;
	}

	/**
	 * Sent as UPDATE on the owner, with the type code taken from the owner id, so collection data
	 * changes an existing entity.
	 */
	@Override
	public void handleDeserializedData(final CollectionData data)
	{
		processor.process(data.getOwnerId(), data.getOwnerId().getTypeCode(), getCollectionRecord(data), CrudEnum.UPDATE);
	}

	private Map<String, Object> getCollectionRecord(final CollectionData collectionData)
	{
		// The record holds only the collection attribute, so no other owner attribute is part of
		// it.
		final Map<String, Object> entityValues = new HashMap<>();
		final ChangeAwareCollection<Object> collection = CollectionFactory.createChangeAwareCollection(false,
				collectionData.getValues(), null, false);
		// Touched before it is handed on, as the class comment requires.
		collection.touch();
		entityValues.put(collectionData.getAttributeName(), collection);

		return entityValues;
	}
}
