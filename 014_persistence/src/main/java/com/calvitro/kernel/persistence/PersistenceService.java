package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.criteria.Query;
import com.calvitro.kernel.persistence.event.DefaultKernelEvent;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * PersistenceService 
 * used by the {@link com.calvitro.kernel.api.EntityRepository}
 * 
 * @see com.calvitro.kernel.api.EntityRepository
 *
 */
public interface PersistenceService extends Crud, Searchable {
    
    /**
     * Check if persistence Engine is available.
     */
    boolean isAvailable(Class<? extends PersistenceEngine> persistenceEngineClass);

    /**
     * Merge existing entityRecord with the given data.
     * 
     * @param entityRecord
     * @param values
     * @return entityRecord
     */
    EntityRecord mergeEntityRecord(EntityRecord entityRecord, Map<String, ? extends Object> values);

    void invalidate(HybrisId id);
    
    /**
     * Receives the events to be tied to the current transaction.
     */
    void synchronizeWithTransaction(Collection<DefaultKernelEvent> events);
    
    /**
     * Returns a separate collection rather than a status.
     */
    Collection<DefaultKernelEvent> distributeNonTransactionalEvents(Collection<DefaultKernelEvent> events);
    
    /**
     * Overloads the inherited Crud read with an extra isNested flag; the other three arguments
     * keep their meaning.
     */
    EntityRecord read(HybrisId hybrisId, Set<String> attributeNames, Set<String> referenceNames, boolean isNested);
    
    /**
     * Returns the number of records for the specified query
     *  
     * @param query the query
     * @return the number of records available for the specified query
     */
    long count(Query query);
}
