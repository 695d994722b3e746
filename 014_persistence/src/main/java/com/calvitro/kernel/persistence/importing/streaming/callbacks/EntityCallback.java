/*
 * Sends each deserialized entity record into the processor chain as a CREATE, using the record's
 * own id and type code.
 */
package com.calvitro.kernel.persistence.importing.streaming.callbacks;

import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;

import java.util.HashMap;
import java.util.Map;

/**
 * Serialization callback for entities. It invokes importing chain directly with transformation of an entity to be
 * processed.
 */
public class EntityCallback implements DeserializationCallback<EntityRecord>
{
	private final ProcessorChain processor;

	public EntityCallback(final ProcessorChain importChain)
	{
		this.processor = importChain;
	}

	@Override
	public void handleDeserializedData(final EntityRecord data)
	{
		// The values are copied into a new HashMap, so processors in the chain can change the map
		// without changing the record's map.
		final Map<String, Object> values = new HashMap<>(data.getValuesMap());
		processor.process(data.getHybrisId(), data.getTypeCode(), values, CrudEnum.CREATE);
	}
}
