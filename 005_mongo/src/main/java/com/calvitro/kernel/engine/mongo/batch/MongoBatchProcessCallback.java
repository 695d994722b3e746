package com.calvitro.kernel.engine.mongo.batch;

import com.calvitro.kernel.api.HybrisId;
import com.mongodb.WriteResult;

/**
 * Checks the result of each write a {@link MongoBatchCollector} runs.
 */
public interface MongoBatchProcessCallback {

    /**
     * Called after each write; id is the updated entity for an update and null otherwise.
     */
    void checkProcessResult(WriteResult result, HybrisId id);
}
