package com.calvitro.kernel.persistence.exporting;

import com.calvitro.kernel.persistence.EntityRecord;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;

/**
 * Unlike CsvSerializationService, this handles entities only and takes no type code. It serializes
 * a whole iterator of records in one call and reads through a Reader rather than an InputStream.
 */
public interface JsonSerializationService
{
	/**
	 * Serializes entities to entity JSON file and writes them to <code>writer</code>.
     * 
	 * @param entities
	 *           {@link Iterator} over {@link EntityRecord}s which should be serialized.
	 * @param writer
	 *           {@link Writer} to which the serialized entities should be written.
     */
    void serialize(Iterator<EntityRecord> entities, Writer writer) throws IOException;

	/**
	 * Deserializes entities from entity JSON file read from given <code>reader</code>.
	 *
	 * @param reader
	 *           {@link Reader} from which the entities can be deserialized.
	 * @param callback 
	 * 		     {@link DeserializationCallback} for handling of deserialized entities
	 */
    void deserialize(DeserializationCallback<EntityRecord> callback, Reader reader) throws IOException;

    
}
