package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.query.UpdateQuery;

import java.util.List;
import java.util.Set;

/**
 * K1 NoSQL implementations should extend this interface
 */
public interface Crud {

    /**
     * Generic create method for any object type
     *
     * @param record record containing information to be put in DB
     * @return HybrisId of the created record on success
     */
    HybrisId create(EntityRecord record);

    /**
     * Generic update method for any object type
     *
     * @param record    record with data which should be updated in DB
     * @return HybrisId of the updated record on success
     */
    HybrisId update(EntityRecord record);

    /**
     * Generic read method for any object type
     *
     * @param key type specific primary key
     * @param attrNames the attribute names to read
     * @param navNames  the navigation names to read
     * @return EntityRecord data on success
     */
    EntityRecord read(HybrisId key, Set<String> attrNames, Set<String> navNames);

    /**
     * Determine whether the record exists
     *
     * @param key    type specific primary key
     * @return true if the record exists
     */
    boolean exists(HybrisId key);

    /**
     * Generic delete method for any object type
     *
     * @param dbKey       type specific primary key
     */
    void delete(HybrisId dbKey);

    /**
     * Generic batch update method for any object type
     *
     * @param inputList    list of entities to apply the changes
     */
    void batchUpdate(List<BatchUpdateInput> inputList);


    /**
     * To be implemented by Persistence Engine
     * 
     * @param query An {@link UpdateQuery}
     * @return The number of updated rows
     */
    int updateByCriteria(UpdateQuery query);
}
