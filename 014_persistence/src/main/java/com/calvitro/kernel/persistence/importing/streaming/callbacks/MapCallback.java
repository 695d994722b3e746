package com.calvitro.kernel.persistence.importing.streaming.callbacks;

import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.exporting.AttributeAwareMapData;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;
import com.calvitro.kernel.utils.ChangeAwareMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Deserialization callback for Map data. It invokes importing chain with an entity-like map
 * identified by the owner id, updating the map attribute of that entity.
 */
public class MapCallback implements DeserializationCallback<AttributeAwareMapData<?, ?>>
{
	private final ProcessorChain processor;

	public MapCallback(final ProcessorChain importChain)
	{
		this.processor = importChain;
	}

	/**
	 * Sent as UPDATE keyed by the owner id, so map data changes an existing entity.
	 */
	@Override
	public void handleDeserializedData(final AttributeAwareMapData<?, ?> data)
	{
		processor.process(data.getOwnerId(), data.getOwnerId().getTypeCode(), getMapRecord(data), CrudEnum.UPDATE);
	}


	/**
	 * The record's only key is the map attribute name. Its value is a touched ChangeAwareMap
	 * wrapping getAsMap().
	 */
	private Map<String, Object> getMapRecord(final AttributeAwareMapData<?, ?> data)
	{
		final Map<String, Object> entityValues = new HashMap<>();
		final ChangeAwareMap<?, ?> value = new ChangeAwareMap<>(data.getAsMap(), null, false);
		value.touch();
		entityValues.put(data.getMapAttributeName(), value);

		return entityValues;
	}
}
