package com.calvitro.kernel.persistence;

/**
 * Callback invoked for each {@link EntityRecord} that is processed.
 */
public interface EntityRecordCallback {

    /**
     * Processes a single record.
     * 
     * @param cqlRecord
     *            the record to be processed.
     */
    void processRecord(EntityRecord cqlRecord);
}
