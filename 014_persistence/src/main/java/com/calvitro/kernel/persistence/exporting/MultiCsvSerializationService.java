/*
 * Declares reading one resource into entity, many-to-many relation, map and collection records,
 * each passed to its own callback.
 */
package com.calvitro.kernel.persistence.exporting;

import com.calvitro.kernel.persistence.EntityRecord;

import java.io.IOException;

import org.springframework.core.io.Resource;

public interface MultiCsvSerializationService
{
	public static final String EMPTY_STRING_DIRECTIVE = "emptyString";

	public void deserialize(final DeserializationCallback<EntityRecord> entityCallback,
			final DeserializationCallback<ManyToManyRelationData> relationCallback, DeserializationCallback<AttributeAwareMapData<?, ?>> mapCallback, DeserializationCallback<CollectionData> collectionCallback, final Resource resource)
			throws IOException;

}
