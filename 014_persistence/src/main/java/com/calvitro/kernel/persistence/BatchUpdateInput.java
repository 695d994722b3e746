package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;

/**
 * This class groups information about an a crud operation and its result.<br>
 * Depending on the {@link CrudEnum} provided argument translates:
 * <ul> 
 * <li> creates; 
 * <li> updates;
 * <li> deletes;
 * <li> reads &amp; check.
 * </ul>
 * Based on crud operator the result might be null.<br>
 * 
 * The changed attributes need to be represented in an {@link EntityRecord}
 *
 */
public class BatchUpdateInput {
    
    private final CrudEnum crudEnum;
    
    private EntityRecord entityRecord;
    
    /**
     * Holds the operation's result id, exposed through getResultId; it is null until a constructor
     * or setHybrisId supplies one.
     */
    private HybrisId hybrisId;
    
    /**
     * Leaves the result id null; setHybrisId can fill it in once the operation has produced one.
     */
    public BatchUpdateInput(final CrudEnum crudEnum, final EntityRecord entityRecord) {
        this.crudEnum = crudEnum;
        this.entityRecord = entityRecord;
        this.hybrisId = null;
    }
    
    /**
     * The third argument becomes the result id returned by getResultId.
     */
    public BatchUpdateInput(final CrudEnum crudEnum, final EntityRecord entityRecord, final HybrisId returnValue) {
        this.crudEnum = crudEnum;
        this.entityRecord = entityRecord;
        this.hybrisId = returnValue;
    }
    
    /**
     * @return the crudEnum
     */
    public CrudEnum getCrudEnum() {
        return crudEnum;
    }

    /**
     * @return the entityRecord
     */
    public EntityRecord getEntityRecord() {
        return entityRecord;
    }

    /**
     * @return the result of the operation
     */
    public HybrisId getResultId() {
        return hybrisId;
    }

    /**
     * Sets the result - for convenience
     * 
     * @param hybrisId
     *            HybrisId
     */
    public void setHybrisId(final HybrisId hybrisId) {
        this.hybrisId = hybrisId;
    }

    /**
     * Sets the entityRecord - for convenience
     */
    public void setEntityRecord(final EntityRecord entityRecord) {
        this.entityRecord = entityRecord;
    }    

}
