/*
 * Turns deserialized many-to-many relation data into an UPDATE of the owning entity and sends it
 * through the processor chain with the owner's id and type code. The payload has one key, the
 * owning attribute name, mapped to a list of the counterpart ids.
 */
package com.calvitro.kernel.persistence.importing.streaming.callbacks;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.exporting.ManyToManyRelationData;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Serialization callback for ManyToMany relations. It invokes importing chain with modified entity-like map
 * to identify element by the "owning side" id.
 */
public class RelationCallback implements DeserializationCallback<ManyToManyRelationData>
{
	private final ProcessorChain processor;

	public RelationCallback(final ProcessorChain importChain)
	{
		this.processor = importChain;
	}

	@Override
	public void handleDeserializedData(final ManyToManyRelationData data)
	{
		processor.process(data.getOwnerId(), data.getOwnerId().getTypeCode(), getRelationRecord(data), CrudEnum.UPDATE);
	}

	/**
	 * For example, owning attribute "tags" with counterparts [id1, id2] gives {tags: [id1, id2]}.
	 * With no counterparts, the attribute maps to an empty list. The list is filled after it is
	 * put into the map, which works because the map holds that same list.
	 */
	private Map<String, Object> getRelationRecord(final ManyToManyRelationData relation)
	{
		final Collection<HybrisId> relationalAttributeValue = new ArrayList<>();
		final Map<String, Object> owningSideEntityValues = new HashMap<>();
		owningSideEntityValues.put(relation.getOwningAttributeName(), relationalAttributeValue);
		for (final HybrisId counterPartSideId : relation.getCounterPartIds())
		{
			relationalAttributeValue.add(counterPartSideId);
		}

		return owningSideEntityValues;
	}
}
