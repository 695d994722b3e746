/*
 * Reads one MCSV resource through MultiCsvSerializationService and hands every kind of parsed data
 * to a single processor chain. The constructor builds four callbacks around that chain, for entity
 * records, many-to-many relation data, map data and collection data, and deserialize passes all
 * four to the service for one resource. The chain is never opened or closed here, so the caller
 * opens it before deserialize and closes it afterwards, as StreamingImportService does.
 */
package com.calvitro.kernel.persistence.importing.streaming.impl;

import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.exporting.AttributeAwareMapData;
import com.calvitro.kernel.persistence.exporting.CollectionData;
import com.calvitro.kernel.persistence.exporting.DeserializationCallback;
import com.calvitro.kernel.persistence.exporting.ManyToManyRelationData;
import com.calvitro.kernel.persistence.exporting.MultiCsvSerializationService;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;
import com.calvitro.kernel.persistence.importing.streaming.ResourceDeserializer;
import com.calvitro.kernel.persistence.importing.streaming.callbacks.CollectionCallback;
import com.calvitro.kernel.persistence.importing.streaming.callbacks.EntityCallback;
import com.calvitro.kernel.persistence.importing.streaming.callbacks.MapCallback;
import com.calvitro.kernel.persistence.importing.streaming.callbacks.RelationCallback;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Implementation of <code>ResourceDeserializer</code> which performs deserialization in streaming mode,
 * passing the loaded data on to a <code>ProcessorChain</code>.
 */

public class StreamingResourceDeserializer implements ResourceDeserializer {
    private static final Logger LOG = LoggerFactory.getLogger(StreamingResourceDeserializer.class);

    private final MultiCsvSerializationService multiCsvSerializationService;

    private final DeserializationCallback<EntityRecord> entityCallback;
    private final DeserializationCallback<ManyToManyRelationData> relationCallback;
    private final DeserializationCallback<AttributeAwareMapData<?, ?>> mapCallback;
    private final DeserializationCallback<CollectionData> collectionCallback;

    /**
     * All four callbacks wrap the same chain, so data of every kind flows into one chain and
     * shares its lifecycle.
     */
    public StreamingResourceDeserializer(ProcessorChain chain, MultiCsvSerializationService multiCsvSerializationService) {
        this.relationCallback = new RelationCallback(chain);
        this.entityCallback = new EntityCallback(chain);
        this.mapCallback = new MapCallback(chain);
        this.collectionCallback = new CollectionCallback(chain);
        this.multiCsvSerializationService = multiCsvSerializationService;
    }

    @Override
    public void deserialize(Resource resource) {
        // Only IOException is caught; it is logged and rethrown as SerializationException.
        // Other exceptions, such as those the chain throws, propagate.
        try {
            multiCsvSerializationService.deserialize(entityCallback, relationCallback, mapCallback, collectionCallback,
                resource);
        } catch (IOException e) {
            LOG.error("Error during resource processing: " + resource.getFilename(), e);
            // The file name is put in the message, so the failing resource can be found when a
            // pattern loads many files.
            throw new SerializationException("Error during resource processing: " + resource.getFilename(), e);
        }
    }
}
