package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;

/**
 * Factory used to create a {@link HybrisId} instance
 * 
 * @see HybrisId
 */
public interface HybrisIdFactory {

    /**
     * Create a {@link HybrisId} instance using the specified record
     * 
     * @param record entity record for which to create a {@link HybrisId} instance
     * @return the {@link HybrisId} instance
     */
    HybrisId create(EntityRecord record);

}
