package com.calvitro.kernel.persistence.exporting;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.MapAttribute;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Map;

/**
 * CSV form of entities, many-to-many relations, map attributes and collection attributes. Each
 * deserialize method hands the records it reads to a DeserializationCallback, one call per record.
 * The serialize methods write to the given Writer and take a writeHeader flag that says whether
 * the header row with column names is written.
 */
public interface CsvSerializationService
{
	/**
	 * Serializes an entity of given <code>typeCode</code> to entity CSV file and writes it to <code>writer</code>.
	 * 
	 * @param typeCode
	 *           type code which the values belong to.
	 * @param entities
	 *           {@link EntityRecord} which should be serialized.
	 * @param writeHeader
	 * 		     indicates if header row with column names should be written
	 * @param writer
	 *           {@link Writer} to which the serialized entities should be written.
	 */
    void serialize(String typeCode, EntityRecord entities, boolean writeHeader, Writer writer);

	/**
	 * Deserializes entities of given <code>typeCode</code> from entity CSV file read from given <code>inputStream</code>.
	 *
	 * @param typeCode
	 *           type code of the type whose values should be deserialized.
	 * @param inputStream
	 *           {@link InputStream} from which the entities can be deserialized.
	 * @param callback 
	 * 		     {@link DeserializationCallback} for handling of deserialized entities
	 */
    void deserialize(final DeserializationCallback<EntityRecord> callback, String typeCode, InputStream inputStream, final Map<String, String> customMapping) throws IOException;

    /**
     * Serializes many-to-many relation with owning attribute <code>attributeName</code><br>
     * to <code>writer</code>.
     * 
     * @param ownerTypeCode
     *           type code of the type owning the relation (i.e. the type having the relation's owning
     *           attribute)
     * @param attributeName
     *           name of the relation's owning attribute
     * @param data
     *           export data to be serialized
     * @param writeHeader
     * 		     indicates if header row with column names should be written
     * @param writer
     *           {@link Writer} to which the data should be written.
     */
    void serializeMany2ManyRelation(String ownerTypeCode, String attributeName, ManyToManyRelationData data, boolean writeHeader, Writer writer);

    /**
     * Deserializes many-to-many relation with owning attribute <code>attributeName</code><br>
     * 
     * @param callback
     * 		     {@link DeserializationCallback} for handling of deserialized data
     * @param ownerTypeCode
     *           type code of the type owning the relation (i.e. the type having the relation's owning
     *           attribute)
     * @param attributeName
     *           name of the relation's owning attribute
     * @param inputStream
     *           {@link InputStream} from which the data is read.
     */
    void deserializeMany2ManyRelation(DeserializationCallback<ManyToManyRelationData> callback, String ownerTypeCode,
                                      String attributeName, String counterPartTypeCode, InputStream inputStream) throws IOException;

    <K, V> void serializeMap(HybrisId ownerId, Map<K, V> values, MapAttribute attribute, boolean writeHeader, Writer writer);

    <K, V> void deserializeMap(DeserializationCallback<MapData<K, V>> callback, final MapAttribute attribute, InputStream inputStream, final Map<String, String> customMapping) throws IOException;

    /**
     * Serializes the values of a collection attribute, held together with the owner id in
     * CollectionData, to writer. writeHeader has the same meaning as in the other serialize
     * methods.
     */
    void serializeCollection(CollectionData values,  CollectionAttribute attribute, boolean writeHeader, Writer writer);

    /**
     * Deserializes collection attribute values from inputStream and passes each record to callback
     * as a CollectionData. customMapping is passed in the same way as for deserialize and
     * deserializeMap. elementClass is supplied alongside the attribute.
     */
    void deserializeCollection(DeserializationCallback<CollectionData> callback, final CollectionAttribute attribute, final Class<?> elementClass, InputStream inputStream, final Map<String, String> customMapping) throws IOException;

}
