package com.calvitro.kernel.engine.mongo.batch;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.EntityRecord;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

/**
 * Collects creates, updates and deletes and runs them on batchUpdate, in the order they were
 * collected. Consecutive operations of one kind on one collection form a batch: the creates of a
 * batch are one insert and the deletes one remove; updates run one by one, since each is checked
 * on its own (versioning). The collectXxxInput methods taking a collection name add to the current
 * batch and return false when a new batch is needed; the caller then passes the collection.
 */
public class MongoBatchCollector {

    private static final Logger LOG = LoggerFactory.getLogger(MongoBatchCollector.class);

    private final List<Batch> batches = new ArrayList<>();

    public boolean collectCreateInput(final String collectionName, final BatchUpdateInput input,
            final DBObject document) {
        final CreateBatch batch = currentBatch(collectionName, CreateBatch.class);
        if (batch == null) {
            return false;
        }
        batch.add(input, document);
        return true;
    }

    public void collectCreateInput(final BatchUpdateInput input, final DBCollection collection,
            final DBObject document) {
        final CreateBatch batch = new CreateBatch(collection);
        batch.add(input, document);
        batches.add(batch);
    }

    public boolean collectUpdateInput(final String collectionName, final BatchUpdateInput input,
            final DBObject document, final DBObject query) {
        final UpdateBatch batch = currentBatch(collectionName, UpdateBatch.class);
        if (batch == null) {
            return false;
        }
        batch.add(input, document, query);
        return true;
    }

    public void collectUpdateInput(final BatchUpdateInput input, final DBCollection collection,
            final DBObject document, final DBObject query) {
        final UpdateBatch batch = new UpdateBatch(collection);
        batch.add(input, document, query);
        batches.add(batch);
    }

    public boolean collectDeleteInput(final String collectionName, final Object documentKey) {
        final DeleteBatch batch = currentBatch(collectionName, DeleteBatch.class);
        if (batch == null) {
            return false;
        }
        batch.add(documentKey);
        return true;
    }

    public void collectDeleteInput(final DBCollection collection, final Object documentKey) {
        final DeleteBatch batch = new DeleteBatch(collection);
        batch.add(documentKey);
        batches.add(batch);
    }

    /**
     * Runs the collected batches in order and empties the collector. A duplicate key is thrown
     * as {@link DuplicateKeyException}; batches after a failing one do not run.
     */
    public void batchUpdate(final MongoBatchProcessCallback callback) {
        LOG.debug("Executing mongo batch update with {} batches", Integer.valueOf(batches.size()));
        try {
            for (final Batch batch : batches) {
                batch.execute(callback);
            }
        } catch (final MongoException.DuplicateKey e) {
            throw new DuplicateKeyException(e.getMessage(), e);
        } finally {
            batches.clear();
        }
    }

    /**
     * The last batch if it is of the given kind and for the named collection, otherwise null.
     */
    private <T extends Batch> T currentBatch(final String collectionName, final Class<T> kind) {
        if (batches.isEmpty()) {
            return null;
        }
        final Batch last = batches.get(batches.size() - 1);
        return kind.isInstance(last) && last.collection.getName().equals(collectionName) ? kind.cast(last) : null;
    }

    private abstract static class Batch {
        protected final DBCollection collection;

        Batch(final DBCollection collection) {
            this.collection = collection;
        }

        abstract void execute(MongoBatchProcessCallback callback);
    }

    private static class CreateBatch extends Batch {
        private final List<BatchUpdateInput> inputs = new ArrayList<>();
        private final List<DBObject> documents = new ArrayList<>();

        CreateBatch(final DBCollection collection) {
            super(collection);
        }

        void add(final BatchUpdateInput input, final DBObject document) {
            inputs.add(input);
            documents.add(document);
        }

        @Override
        void execute(final MongoBatchProcessCallback callback) {
            LOG.trace("mongo batch insert into {}: {}", collection.getName(), documents);
            callback.checkProcessResult(collection.insert(documents), null);
            // The driver has set _id on documents that came without one.
            for (int i = 0; i < inputs.size(); i++) {
                final EntityRecord entityRecord = inputs.get(i).getEntityRecord();
                inputs.get(i).setHybrisId(new HybrisId(entityRecord.getTenant(), entityRecord.getTypeCode(),
                        documents.get(i).get("_id").toString()));
            }
        }
    }

    private static class UpdateBatch extends Batch {
        private final List<BatchUpdateInput> inputs = new ArrayList<>();
        private final List<DBObject> documents = new ArrayList<>();
        private final List<DBObject> queries = new ArrayList<>();

        UpdateBatch(final DBCollection collection) {
            super(collection);
        }

        void add(final BatchUpdateInput input, final DBObject document, final DBObject query) {
            inputs.add(input);
            documents.add(document);
            queries.add(query);
        }

        @Override
        void execute(final MongoBatchProcessCallback callback) {
            for (int i = 0; i < inputs.size(); i++) {
                final HybrisId id = inputs.get(i).getEntityRecord().getHybrisId();
                LOG.trace("mongo batch update in {}: {} > {}", collection.getName(), queries.get(i), documents.get(i));
                // The document holds only the changed fields, some as dotted paths (e.g. "name.en").
                final WriteResult result = collection.update(queries.get(i),
                        new BasicDBObject("$set", documents.get(i)));
                callback.checkProcessResult(result, id);
                inputs.get(i).setHybrisId(id);
            }
        }
    }

    private static class DeleteBatch extends Batch {
        private final List<Object> keys = new ArrayList<>();

        DeleteBatch(final DBCollection collection) {
            super(collection);
        }

        void add(final Object documentKey) {
            keys.add(documentKey);
        }

        @Override
        void execute(final MongoBatchProcessCallback callback) {
            LOG.trace("mongo batch delete from {}: {}", collection.getName(), keys);
            callback.checkProcessResult(
                    collection.remove(new BasicDBObject("_id", new BasicDBObject("$in", keys))), null);
        }
    }
}
