package com.calvitro.kernel.engine.mongo.batch;

/**
 * Creates a new collector for each batch update.
 */
public class MongoBatchCollectorFactory {

    public MongoBatchCollector createBatchCollector() {
        return new MongoBatchCollector();
    }
}
