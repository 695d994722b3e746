package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.criteria.Query;

import java.util.Collection;

/**
 * K1 SQL and NoSQL implementations should extend this interface
 */
public interface PersistenceEngine extends SearchablePersistenceEngine {

    /**
     * @param  collectionTypeCode       code type of the elements of the collection
     * @param  collectionAttributeName  name of the collection attribute
     * @param  collectionValueId        HybrisId of the value that can be an element of the collection
     * @return All HybrisId(s) of collection owners linked with specified element (using a collection attribute)
     */
    Collection<HybrisId> findCollectionOwnersByElementId(String collectionTypeCode, String collectionAttributeName, HybrisId collectionValueId);

    /**
     * Get a unique key for the hybris id of the type and tenantID specified.
     * 
     * @param tenantId
     *            the tenant ID for which the hybris id is be generated.
     * @param typeCode
     *            the type code for which the hybris id is used
     *            
     * @return the hybris id
     */
    HybrisId generateKey(final String tenantId, final String typeCode);
    
    /**
     * Returns the number of records for the specified query
     *
     * @param query the query
     * @return the number of records available for the specified query
     */
    long count(Query query);
}
