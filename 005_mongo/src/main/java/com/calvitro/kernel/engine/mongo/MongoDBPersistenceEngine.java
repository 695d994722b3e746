/*
 * Stores and queries entity records in MongoDB, one collection per persistent type and tenant,
 * named as the type's persistence name plus "_" plus the tenant. Records are turned into documents
 * by the EntityRecord2DBObjectConverter on the way in and back into records by the
 * DBObject2EntityRecordConverter on the way out. Criteria and Query objects become Mongo filters
 * and sort documents through the MongoCriteriaConverter. Creates, updates and deletes can be
 * gathered into a batch collector and run together, with each write result checked for duplicate
 * keys and optimistic-locking failures. Most calls resolve the collection from the tenant held by
 * the TenantContextService, so that service, the client and the converters must be set before use,
 * and schema setup, tenant wipes and database drops retry network failures with a growing wait.
 */
package com.calvitro.kernel.engine.mongo;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.api.Restriction;
import com.calvitro.kernel.api.exceptions.BatchUpdateViolationException;
import com.calvitro.kernel.api.exceptions.PrimaryKeyViolationException;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.engine.mongo.batch.MongoBatchCollector;
import com.calvitro.kernel.engine.mongo.batch.MongoBatchCollectorFactory;
import com.calvitro.kernel.engine.mongo.batch.MongoBatchProcessCallback;
import com.calvitro.kernel.engine.mongo.converter.DBObject2EntityRecordConverter;
import com.calvitro.kernel.engine.mongo.converter.DBObject2HybrisIdConverter;
import com.calvitro.kernel.engine.mongo.converter.EntityRecord2DBObjectConverter;
import com.calvitro.kernel.persistence.AtomicOperationCapable;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.ConvertingIterable;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.EntityRecordCallback;
import com.calvitro.kernel.persistence.InheritanceUtil;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.StaleStateException;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.persistence.criteria.Query;
import com.calvitro.kernel.persistence.criteria.QueryProperties;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Bytes;
import com.mongodb.CommandFailureException;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DuplicateKeyException;

public class MongoDBPersistenceEngine implements PersistenceEngine, InitializingBean,
        AtomicOperationCapable {
    /**
     * Placeholder database name; afterPropertiesSet rejects it as well as null, so a configuration
     * that was never filled in fails at startup rather than writing into that database.
     */
    private static final String restrictedDatabaseName = "_CHANGE_ME_";
    private static final Logger LOG = LoggerFactory
            .getLogger(MongoDBPersistenceEngine.class);

    /**
     * Capabilities answered by supports(EngineFeature); any feature not listed here is reported as
     * unsupported.
     */
    private final List<EngineFeature> features = Collections
            .unmodifiableList(Arrays.asList(EngineFeature.CRUD,
                    EngineFeature.REFERENCE_TYPE, EngineFeature.COLLECTIONS,
                    EngineFeature.ONE2MANY, EngineFeature.MANY2MANY,
                    EngineFeature.VERSIONING, EngineFeature.UNIQUE,
                    EngineFeature.PROPERTIES, EngineFeature.QUERIES,
                    EngineFeature.POLYMORPHIC_QUERIES, EngineFeature.ORDER,
                    EngineFeature.LIMIT, EngineFeature.PAGING,
                    EngineFeature.COMPOSITE_PRIMARY_KEY,
                    EngineFeature.COLLECTION_ATTRIBUTES_IN_ONE_QUERY,
                    EngineFeature.VALUE_TYPE, EngineFeature.MAP_TYPE,
                    EngineFeature.COUNT, EngineFeature.GEO));

    /**
     * Operators answered by supports(Operator); the list is fixed and unmodifiable, so anything
     * not listed gets false.
     */
    private final List<Operator> operators = Collections.unmodifiableList(Arrays.asList(
            Operator.AND, Operator.OR, Operator.LT, Operator.GT, Operator.EQ,
            Operator.NEQ, Operator.LE, Operator.GE, Operator.IS_NULL,
            Operator.IS_NOT_NULL, Operator.LIKE, Operator.NEAR,
            Operator.WITHIN, Operator.ALL));

    private final TypeSystem typeSystem;
    private DBObject2EntityRecordConverter dbObject2EntityRecordConverter;
    private EntityRecord2DBObjectConverter entityRecord2DBObjectConverter;
    private MongoClient mongo;

    private String databaseName;

    private MongoCriteriaConverter criteriaConverter;
    /**
     * Null until the first isAvailable call, then holds that result for the lifetime of the
     * engine; volatile so other threads see the cached value.
     */
    private volatile Boolean initialized;
    private TenantContextService tenantContextService;
    private MongoBatchCollectorFactory mongoBatchCollectorFactory;
    /**
     * Network failures are retried up to this many times; the wait after the n-th failure is n
     * times retryWaitMiliseconds, so the defaults wait 1024, 2048 and so on up to 7168 ms, 28672
     * ms in all, and the eighth failure is rethrown.
     */
    private int retryCount = 7;
    private int retryWaitMiliseconds = 1024;

    /**
     * The criteria converter is not marked required; it must come from the second constructor or
     * from setCriteriaConverter before any search, count or updateByCriteria call.
     */
    public MongoDBPersistenceEngine(final TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
    }

    public MongoDBPersistenceEngine(final TypeSystem typeSystem,
            final MongoCriteriaConverter criteriaConverter) {
        this(typeSystem);
        this.criteriaConverter = criteriaConverter;
    }

    public void setCriteriaConverter(final MongoCriteriaConverter criteriaConverter) {
        this.criteriaConverter = criteriaConverter;
    }

    @Required
    public void setMongo(final MongoClient mongo) {
        this.mongo = mongo;
    }

    @Required
    public void setDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
    }

    @Required
    public void setEntityRecord2DBObjectConverter(
            EntityRecord2DBObjectConverter entityRecord2DBObjectConverter) {
        this.entityRecord2DBObjectConverter = entityRecord2DBObjectConverter;
    }

    @Required
    public void setDbObject2EntityRecordConverter(
            DBObject2EntityRecordConverter dbObject2EntityRecordConverter) {
        this.dbObject2EntityRecordConverter = dbObject2EntityRecordConverter;
    }

    @Override
    public void afterPropertiesSet() {
        if (databaseName == null || restrictedDatabaseName.equals(databaseName)) {
            final String msg = "MongdBD database name (schema name) is not set. Please set the persistence.engine.mongodb.databaseName property.";
            LOG.error(msg);
            throw new SystemException(msg);
        }
    }

    private DB getDB() {
        // Looked up from the client on every call rather than cached, so a changed databaseName
        // takes effect on the next operation.
        return mongo.getDB(this.databaseName);
    }

    /**
     * Not marked required, yet every method that resolves a collection from the current tenant
     * needs this service.
     */
    public void setTenantContextService(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HybrisId create(final EntityRecord values) {
        try {
            // Types flagged partOfOnly have no records of their own, so creating one directly is
            // refused before any document is built.
            checkIfPartOfOnlyManagedObject(values);
            final DBCollection col = this.getCollectionForTypeCode(values
                    .getTypeCode());
            final DBObject doc = this.entityRecord2DBObjectConverter
                    .convert(values);
            // A caller-supplied key becomes the document _id, mapped through getMongoKey so later
            // reads find it in the same form.
            if (values.getHybrisId() != null) {
                doc.put("_id", getMongoKey(values.getHybrisId().getKey()));
            }
            // The typeCode field is written into every document so that reads and owner lookups
            // can rebuild the full id.
            doc.put("typeCode", values.getTypeCode());
            final WriteResult result = col.insert(doc);
            // A null id means only the duplicate-key and generic error paths apply; both
            // duplicate-key forms end as PrimaryKeyViolationException.
            this.checkLastError(result, null);
            // The returned key is read back from the document's _id, so it relies on the document
            // holding an _id after the insert when none was supplied.
            return new HybrisId(values.getTenant(), values.getTypeCode(), doc
                    .get("_id").toString());
        } catch (final DuplicateKeyException | MongoException.DuplicateKey ex) {
            throw new PrimaryKeyViolationException(ex);
        }
    }

    /**
     * Looks the type up twice; a type code with no managed type passes the check.
     */
    private void checkIfPartOfOnlyManagedObject(EntityRecord values) {
        if (typeSystem.getManagedObjectType(values.getTypeCode()) != null
                && typeSystem.getManagedObjectType(values.getTypeCode())
                .getPersistenceInfo().isPartOfOnly()) {
            throw new IllegalArgumentException(
                    "Cannot create record for partOfOnly managed object, typeCode="
                            + values.getTypeCode());
        }
    }

    /**
     * A key that is a valid ObjectId string, 24 hex characters, is stored and matched as an
     * ObjectId; any other key, such as "sku-1", is used as a plain string. Create, read, update
     * and delete all go through this, so one key always maps to the same _id form.
     */
    private Object getMongoKey(final String key) {
        return ObjectId.isValid(key) ? new ObjectId(key) : key;
    }

    @Override
    public EntityRecord read(final HybrisId id, final Set<String> attributes,
            Set<String> languages) {
        // findInternal returns null when the collection or document is missing, and read passes
        // that null on instead of throwing.
        final DBObject doc = this.findInternal(id, attributes);
        return doc != null ? this.dbObject2EntityRecordConverter.convert(
                id.getTenant(), doc, attributes, languages) : null;
    }

    @Override
    public HybrisId update(final EntityRecord values) {
        // A single update runs as a batch of one, so versioning and stale-state checks are the
        // same as in batchUpdate; the resulting id is read from the input after the batch has run.
        BatchUpdateInput input = new BatchUpdateInput(CrudEnum.UPDATE, values);
        batchUpdate(Collections.singletonList(input));
        return input.getResultId();
    }

    public void removeAll(final String typeCode, final String tenant) {
        // Matches every record of the type and, through the true flag, its subtypes, then deletes
        // them one at a time; each delete looks the document up again before removing it.
        final Criteria query = new CriteriaQueryBuilder(typeCode, tenant, true)
                .getCriteria();
        for (final EntityRecord entityRecord : this.search(query, null, null, null)) {
            delete(entityRecord.getHybrisId());
        }
    }

    /**
     * The where restrictions are joined with AND into a criteria of the current tenant, as search
     * does; the set values are converted as for an update and set on every matching document.
     * Returns the number of documents updated.
     */
    @Override
    public int updateByCriteria(final UpdateQuery query) {
        Preconditions.checkNotNull(query, "UpdateQuery cannot be null");
        final String typeCode = typeSystem.getManagedObjectType(query.getType()).getTypeCode();
        // The criteria carries the current tenant, the same tenant used to pick the collection
        // below.
        final String tenant = tenantContextService.getCurrentTenant();
        final CriteriaQueryBuilder criteriaBuilder = new CriteriaQueryBuilder(typeCode, tenant);
        final List<CriteriaExpression> where = query.getWhere();
        if (where != null) {
            for (final CriteriaExpression restriction : where) {
                criteriaBuilder.and(restriction);
            }
        }
        final Map<AttributeType, Object> setClause = query.getSetClause();
        final Map<String, Object> values = new HashMap<>();
        // Set-clause keys are taken by enum constant name, so the map handed to the converter is
        // keyed like record attributes.
        for (final Map.Entry<AttributeType, Object> entry : setClause.entrySet()) {
            // enums are stored by their name
            values.put(entry.getKey().name(), entry.getValue() instanceof Enum ? ((Enum<?>) entry.getValue()).name() : entry.getValue());
        }
        final DBObject document = this.entityRecord2DBObjectConverter
                .convertForUpdate(new EntityRecord(tenant, typeCode, values));
        final DBObject mongoQuery = this.criteriaConverter.convert(criteriaBuilder.getCriteria());
        LOG.trace("Mongo UPDATE {} > {}", mongoQuery, document);
        // Upsert is false, so nothing is created when no document matches; multi is true, so every
        // match is updated, and getN gives their count, 0 when none matched.
        final WriteResult result = this.getCollectionForTypeCode(typeCode).update(mongoQuery,
                new BasicDBObject("$set", document), false, true);
        return result.getN();
    }

    @Override
    public boolean exists(final HybrisId id) {
        // Looks in the collection of the current tenant from the TenantContextService, using the
        // same key mapping as create.
        final DBObject doc = this.getCollectionForTypeCode(id.getTypeCode())
                .findOne(new BasicDBObject("_id", getMongoKey(id.getKey())));
        return doc != null;
    }

    @Override
    public void delete(final HybrisId id) {
        // Only _id is fetched; the found document is then passed to remove, which matches on that
        // field. Nothing happens when the record or its collection is absent.
        final DBObject doc = this.findInternal(id,
                Collections.singletonList("_id"));
        if (doc != null) {
            this.getCollectionForTypeCode(id.getTypeCode()).remove(doc);
        }
    }

    public List<EntityRecord> search(final Criteria criteria,
            final Set<String> attributes, Set<String> languages,
            final Pageable pageInfo) {
        List<EntityRecord> result = new ArrayList<>();
        // The cursor is opened without a server idle timeout in find, so closing it through
        // try-with-resources matters.
        try (DBCursor dbQuery = find(criteria, attributes)) {
            if (pageInfo != null) {
                // Page numbers count from zero: page 2 of size 20 skips 40 documents and returns
                // at most 20. When paging is given, the criteria's own limit is ignored.
                dbQuery.skip(pageInfo.getPageNumber() * pageInfo.getPageSize()).limit(
                        pageInfo.getPageSize());
            } else if (criteria.getLimit() != null) {
                dbQuery.limit(criteria.getLimit());
            }

            for (DBObject next : dbQuery) {
                result.add(dbObject2EntityRecordConverter.convert(criteria.getTenant(), next,
                        attributes, languages));
            }
        }
        // The returned list is unmodifiable, unlike the one built by query.
        return Collections.unmodifiableList(result);
    }

    @Override
    public long getCount(Criteria criteria) {
        // Counts every document matching the filter; no skip or limit is applied.
        try (DBCursor dbQuery = find(criteria, null)) {
            return dbQuery.count();
        }
    }

    /**
     * Runs the query as a search: offset and max become a skip and limit.
     */
    @Override
    public Iterable<EntityRecord> query(Query query, QueryProperties properties) {
        final Criteria criteria = toCriteria(query);
        final List<EntityRecord> result = new ArrayList<>();
        try (DBCursor dbQuery = find(criteria, null)) {
            // Without pageable properties every match is returned.
            if (properties.isPageable()) {
                dbQuery.skip(properties.getOffset()).limit(properties.getMax());
            }
            for (DBObject next : dbQuery) {
                // Records are converted with null attributes and languages, matching the
                // unprojected find above; the list returned stays modifiable.
                result.add(dbObject2EntityRecordConverter.convert(criteria.getTenant(), next, null, null));
            }
        }
        return result;
    }

    /**
     * The where chain in its flat order, each restriction joined by its conjunction, as the
     * criteria array of a search; attributes given as AttributeType are taken by name.
     */
    private Criteria toCriteria(final Query query) {
        final CriteriaQueryBuilder builder = new CriteriaQueryBuilder(typeSystem.getManagedObjectType(
                query.getType()).getTypeCode(), query.getTenant(), query.isWithSubTypes());
        if (query.getWhere() != null) {
            for (final Object element : query.getWhere()) {
                // Each where element is cast to ChainExpression; a left value that is not an
                // AttributeType must be a String or the cast fails.
                final ChainExpression<?> expression = (ChainExpression<?>) element;
                final Object left = expression.getLeftValue();
                final Restriction restriction = new RawRestrictions.DefaultRestriction(
                        left instanceof AttributeType ? ((AttributeType) left).name() : (String) left,
                        expression.getOperator(), expression.getRightValue(), null);
                // Only an explicit OR conjunction uses or; any other value, including null as on a
                // first element, joins with and.
                if (expression.getPreviousConjuction() == Operator.OR) {
                    builder.or(restriction);
                } else {
                    builder.and(restriction);
                }
            }
        }
        if (query.getOrderBy() != null) {
            // Order entries are added to the builder in the order given.
            for (final Object orderBy : query.getOrderBy()) {
                builder.order(((OrderBy) orderBy).getAttribute(), ((OrderBy) orderBy).isAscending());
            }
        }
        return builder.getCriteria();
    }

    @Override
    public void initializeSystem(final Set<String> typeCodes) {
        // Reads the server version through the buildInfo command, which also proves the connection
        // works, then writes the marker document that isInitialized looks for.
        final String message = "Mongodb Connected to server version : "
                + getDB().command("buildInfo").getString("version");
        LOG.info(message);
        getDB().getCollection("ySchemaVersion").insert(
                new BasicDBObject("_id", "ySchemaVersion"));
    }

    @Override
    public synchronized void initializeTenants(Set<String> tenants, Set<String> typeCodes) {
        // Existing collections of these tenants are dropped first, so any data they hold is lost
        // before the indexes are rebuilt; synchronized so calls to this method on one engine do
        // not interleave drops and creates.
        removeTenants(tenants, typeCodes);
        createIndexes(tenants, typeCodes);
    }

    private void createIndexes(Set<String> tenants, Set<String> typeCodes) {
        for (String tenantId : tenants) {
            for (String typeCode : typeCodes) {
                ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);
                // Types without a persistence name have no collection of their own and get no
                // indexes.
                if (type.getPersistenceInfo().getName() != null) {
                    DBCollection collection = getCollectionForTypeCode(tenantId,
                            type.getTypeCode());
                    createDeclaredIndexes(type, collection);
                    createFkIndexes(type, collection);
                }
            }
        }
    }

    private void createFkIndexes(ManagedObjectType type, DBCollection collection) {
        for (Attribute attr : type.getAttributes()) {
            // Only foreign key and reference collection attributes get an index; each gets its own
            // single-field ascending index with no options.
            if (!attr.isAnyForeignKey() && !attr.isReferenceCollection()) {
                continue;
            }
            BasicDBObject indexDef = new BasicDBObject();
            indexDef.put(attr.getName(), MongoConstants.SORT_ASC);
            createIndex(collection, indexDef, null);
        }
    }

    /**
     * Only MongoException.Network triggers a retry, with a sleep between attempts, until
     * retryCount is passed and the exception is rethrown. Any runtime exception, that final
     * network one included, is logged with the elapsed milliseconds and rethrown.
     */
    private void createIndex(DBCollection collection, BasicDBObject def, BasicDBObject options) {
        final long start = System.currentTimeMillis();
        boolean success = false;
        int retry = 0;
        try {
            while (!success) {
                try {
                    if (options == null) {
                        collection.ensureIndex(def);
                    } else {
                        collection.ensureIndex(def, options);
                    }
                    success = true;
                } catch (MongoException.Network e) {
                    LOG.warn("Could not create mongo index: " + def + ". " + e.getLocalizedMessage()
                            + " retrying... " + retry);
                    retry++;
                    if (retry > retryCount) {
                        LOG.warn("Could not create mongo index " + def, e);
                        throw e;
                    }
                    sleep(retry);
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Got exception after [ms] " + (System.currentTimeMillis() - start) + " : "
                    + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Each declared index becomes one key document in attribute order, DESC as descending, GEO2D
     * as a 2dsphere key and anything else as ascending, with unique set where declared and
     * background building turned off.
     */
    private void createDeclaredIndexes(ManagedObjectType type, DBCollection collection) {
        // A set, so two declared indexes with the same key document count once.
        Set<DBObject> indexes = new HashSet<>();
        for (Index index : type.getPersistenceInfo().getIndexes()) {
            BasicDBObject indexDef = new BasicDBObject();
            BasicDBObject indexOptions = new BasicDBObject();
            indexOptions.put("background", false);
            if (index.isUnique()) {
                indexOptions.put("unique", Boolean.TRUE);
            }
            for (IndexAttribute indexAttribute : index.getAttributes()) {
                if (indexAttribute.getSortOrder() == IndexAttribute.SortOrder.DESC) {
                    indexDef.put(indexAttribute.getAttributeName(), MongoConstants.SORT_DESC);
                } else if (indexAttribute.getSortOrder() == IndexAttribute.SortOrder.GEO2D) {
                    indexDef.put(indexAttribute.getAttributeName(), "2dsphere");
                    if(LOG.isDebugEnabled()){
                        LOG.debug("### Creating mongo 2D index " + indexDef + " with options "
                                + indexOptions + " for " + type.getTypeCode());
                    }
                }else {
                    indexDef.put(indexAttribute.getAttributeName(), MongoConstants.SORT_ASC);
                }
            }
            // An index with no attributes yields an empty key document and is skipped.
            if (!indexDef.isEmpty()) {
                if(LOG.isTraceEnabled()){
                    LOG.trace("Creating mongo index " + indexDef + " with options "
                            + indexOptions + " for " + type.getTypeCode());
                }
                createIndex(collection, indexDef, indexOptions);
                indexes.add(indexDef);
            }
        }
        // Compares the collection's index count with the number of distinct definitions built
        // here; for example 3 definitions and only 2 listed indexes raises a SystemException.
        int size = collection.getIndexInfo().size();
        if (size < indexes.size()) {
            throw new SystemException("Not all indexes created expected " + indexes.size()
                    + " but found " + size + " for " + type.getTypeCode());
        }
    }

    @Override
    public boolean isAvailable() {
        // The probe runs only once; later calls return the cached answer even if the server has
        // since come up or gone down.
        if (this.initialized == null) {
            boolean initialized = false;
            java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.mongodb");
            Level oldLevel = logger.getLevel();
            // The driver's java.util.logging output is switched off during the probe so an
            // unreachable server does not flood the log; the old level is restored in finally.
            logger.setLevel(Level.OFF);
            try {
                final DB database = getDB();
                // Any exception leaves the local flag false, and that false is cached as well.
                initialized = database.getCollectionNames() != null;
            } catch (Exception e) {
                LOG.warn("MongoDB is not active");
            } finally {
                logger.setLevel(oldLevel);
            }
            this.initialized = initialized;
        }
        return this.initialized;
    }

    @Override
    public Collection<HybrisId> findCollectionOwnersByElementId(String typeCode,
            String attributeName, final HybrisId elementId) {
        final DBCollection collection = this.getCollectionForTypeCode(typeCode);
        // Owners are the documents whose attribute equals the element's HybrisId string form, so
        // references are expected to be stored as that string.
        final DBObject query = new BasicDBObject(attributeName, elementId.toString());
        LOG.trace("Mongo QUERY (findCollectionOwnersByElementId) : {}", query);
        Collection<HybrisId> result = new ArrayList<>();
        // Only _id and typeCode are fetched, which DBObject2HybrisIdConverter uses together with
        // the tenant service to build each id.
        DBObject columns = new BasicDBObject("_id", 1);
        columns.put("typeCode", 1);
        Iterators.addAll(result,
                new ConvertingIterable<DBObject, HybrisId>(collection.find(query, columns),
                        new DBObject2HybrisIdConverter(
                                this.tenantContextService)).iterator());
        return result;
    }

    @Override
    public void close() {
        if (mongo != null) {
            mongo.close();
        }
    }

    @Override
    public boolean isInitialized() {
        boolean initialized = false;
        // True only when the server is available and the ySchemaVersion collection holds the
        // marker document written by initializeSystem; any lookup error counts as false.
        if (isAvailable()) {
            try {
                DBCursor found = getDB().getCollection("ySchemaVersion")
                        .find();
                if (found != null && found.hasNext()) {
                    initialized = "ySchemaVersion".equals(found.next().get(
                            "_id"));
                }
            } catch (Exception e) {
                LOG.warn("Error during isInitialized checking " + e.getClass() + " > "
                        + e.getMessage());
            }
        }
        LOG.debug("Mongodb " + getDB().getName() + " initialized " + initialized);
        return initialized;
    }

    @Override
    public String getRequiredSchemaChanges(Set<String> typeCodes, Set<String> tenants) {
        // Reports no schema changes for this engine by returning null.
        return null;
    }

    /**
     * Does nothing, in line with the null report above.
     */
    @Override
    public void applyRequiredSchemaChanges(Set<String> typeCodes, Set<String> tenants) {

    }

    @Override
    public boolean supports(EngineFeature feature) {
        return this.features.contains(feature);
    }

    @Override
    public boolean supports(Operator operator) {
        return operators.contains(operator);
    }

    /**
     * Get a MongoCollection for the physical name of a typecode
     *
     * @param typeCode
     */
    private DBCollection getCollectionForTypeCode(final String typeCode) {
        return this.getCollectionForName(this.getCollectionName(typeCode));
    }

    private DBCollection getCollectionForTypeCode(String tenantId, String typeCode) {
        return this.getCollectionForName(this.getCollectionName(tenantId, typeCode));
    }

    /**
     * Return the physical name for the typecode, null if none
     *
     * @param typeCode
     */
    private String getCollectionName(final String typeCode) {
        // Uses the current tenant from the TenantContextService; methods that have an explicit
        // tenant use the two-argument form instead.
        return this.getCollectionName(this.tenantContextService.getCurrentTenant(), typeCode);
    }

    /**
     * Return the physical name for the typecode, null if none
     */
    private String getCollectionName(String tenantId, String typeCode) {
        // The physical name comes from InheritanceUtil for the type; a null name stays null here
        // and is rejected later by getCollectionForName.
        String persistenceName = InheritanceUtil.getValidPersistenceName(typeCode,
                typeSystem);
        return getDecoratedCollectionName(persistenceName, tenantId);
    }

    /**
     * Generate the decorated name for a physical collection
     *
     * @return The decorated name, null if no physical name
     */
    private String getDecoratedCollectionName(String persistenceName, String tenant) {
        // A null tenant fails with IllegalArgumentException even when there is no physical name.
        Preconditions.checkArgument(tenant != null);
        // For persistence name "product" and tenant "acme" the collection is "product_acme".
        return persistenceName == null ? null : persistenceName + "_" + tenant;
    }

    /**
     * Retrieve a collection from the database by its name
     */
    private DBCollection getCollectionForName(String collectionName) {
        // A type without a physical collection ends here with IllegalArgumentException.
        Preconditions.checkArgument(collectionName != null);
        return getDB().getCollection(collectionName);
    }

    private DBCursor find(final Criteria criteria, final Collection<String> attributes) {
        final String typeCode = criteria.getTypeCode();
        final DBCollection collection = this.getCollectionForTypeCode(typeCode);
        // Filter and sort both come from the criteria converter, so the criteria's restrictions
        // and order are applied on the server.
        final DBObject query = this.criteriaConverter.convert(criteria);
        if(LOG.isTraceEnabled()){
            LOG.trace("Mongo QUERY " + query);
        }
        DBObject orderBy = this.criteriaConverter.orderBy(criteria);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Mongo ORDER BY " + orderBy);
        }
        DBCursor cursor;
        // With no attribute set the whole document is returned; otherwise _id and typeCode are
        // always added to the projection so the converter can rebuild the record id.
        if (attributes == null) {
            cursor = collection.find(query).sort(orderBy);
        } else {
            final BasicDBObject colums = new BasicDBObject(
                    "_id", 1);
            colums.append("typeCode", 1);
            for (final String attr : attributes) {
                colums.append(attr, 1);
            }
            cursor = collection.find(query, colums).sort(orderBy);
        }
        if (cursor != null) {
            // Disables the server's idle cursor timeout; callers in this class close the cursor
            // with try-with-resources so it is not left open on the server.
            cursor.addOption(Bytes.QUERYOPTION_NOTIMEOUT);
        }
        return cursor;
    }

    private boolean collectionExists(final HybrisId id) {
        // Uses the tenant carried in the id.
        return this.getDB().collectionExists(
                this.getCollectionName(id.getTenant(), id.getTypeCode()));
    }

    private DBObject findInternal(final HybrisId id, final Collection<String> attributes) {
        // A collection that does not exist gives null straight away.
        if (!collectionExists(id)) {
            return null;
        }
        final DBCollection collection = this.getCollectionForTypeCode(id.getTypeCode());
        BasicDBObject key = new BasicDBObject("_id",
                getMongoKey(id.getKey()));
        if (attributes == null) {
            return collection.findOne(key);
        }
        final DBObject columns = new BasicDBObject();
        for (final String attr : attributes) {
            columns.put(attr, 1);
        }
        // typeCode is added to any projection so the converter can still rebuild the id.
        columns.put("typeCode", 1);
        return collection.findOne(key, columns);
    }

    /**
     * A duplicate key becomes Spring's DuplicateKeyException. With an id the write is an update
     * that must report updatedExisting true; otherwise exists tells a missing record from a
     * version mismatch, both as StaleStateException. Without an id, any other error becomes a
     * SystemException.
     */
    private void checkLastError(final WriteResult result, final HybrisId id) {
        CommandResult error = result.getLastError();
        if (error.getException() instanceof MongoException.DuplicateKey) {
            throw new DuplicateKeyException(error.getErrorMessage(), error.getException());
        }
        if (id != null
                && !(error.containsField("updatedExisting") && error
                .get("updatedExisting").equals(true))) {
            // update failed
            if (!exists(id)) {
                // no entity
                throw new StaleStateException("Object to udate not found");
            } else {
                throw new StaleStateException("Optimistic locking failure: Entity ["
                        + id + "] version has changed");
            }
        } else if (error.getException() != null) {
            throw new SystemException(error.getErrorMessage(), error.getException());
        }
    }

    /**
     * Types without a version attribute are updated unconditionally. Otherwise the record must
     * carry the version it was read with: with version 3 the query also requires 3 and the
     * document sets 4, so if another writer already moved it to 4 the update matches nothing and
     * checkLastError reports a stale state.
     */
    private void applyVersioning(EntityRecord values, final DBObject doc,
            final DBObject query) {
        final Attribute versionAttribute = this.typeSystem.getManagedObjectType(
                values.getTypeCode()).getVersionAttribute();
        if (versionAttribute == null) {
            return;
        }

        // The value is cast to Long, so a version held as another number type fails with
        // ClassCastException.
        final Long currentVersion = (Long) values.getAttribute(versionAttribute.getName());
        if (currentVersion == null) {
            throw new IllegalArgumentException(
                    "Version attribute expected but not passed to the update method. Type code: "
                            + values.getTypeCode() + ", attribute: "
                            + versionAttribute.getName());
        }

        final Long nextVersion = currentVersion + 1;

        doc.put(versionAttribute.getName(), nextVersion);
        query.put(versionAttribute.getName(), currentVersion);
    }

    @Override
    public void batchUpdate(List<BatchUpdateInput> inputs) {
        // A fresh collector per call; every input is collected first and the writes run only in
        // the final batchUpdate call on the collector.
        MongoBatchCollector batchCollector = mongoBatchCollectorFactory.createBatchCollector();
        for (BatchUpdateInput input : inputs) {
            final CrudEnum crudEnum = input.getCrudEnum();
            switch (crudEnum) {
                case CREATE:
                    collectCreateInput(input, batchCollector);
                    break;
                case UPDATE:
                    collectUpdateInput(input, batchCollector);
                    break;
                case DELETE:
                    collectDeleteInput(input, batchCollector);
                    break;
                case READ:
                // READ or an unknown operation throws before the collector's batchUpdate is
                // reached.
                default:
                    throw new BatchUpdateViolationException("Not supported crud operation: "
                            + crudEnum);
            }
        }

        try {
            // Each write result goes back through checkLastError with its id, so duplicate keys
            // and stale versions surface here; duplicates are mapped to
            // PrimaryKeyViolationException as in create.
            batchCollector.batchUpdate(new MongoBatchProcessCallback() {
                @Override
                public void checkProcessResult(WriteResult result, HybrisId id) {
                    MongoDBPersistenceEngine.this.checkLastError(result, id);
                }
            });
        } catch (DuplicateKeyException ex) {
            throw new PrimaryKeyViolationException(ex);
        }
    }

    private void collectCreateInput(BatchUpdateInput input, MongoBatchCollector batchCollector) {
        EntityRecord entityRecord = input.getEntityRecord();
        String collectionName = getCollectionName(entityRecord.getTypeCode());
        // The document is built exactly as create builds it, including _id and typeCode.
        DBObject document = this.entityRecord2DBObjectConverter.convert(entityRecord);
        if (entityRecord.getHybrisId() != null) {
            document.put("_id", getMongoKey(entityRecord
                    .getHybrisId().getKey()));
        }
        document.put("typeCode", entityRecord.getTypeCode());

        // The collector is first offered the collection name; only when it declines is the
        // collection looked up and handed over with the document.
        if (!batchCollector.collectCreateInput(collectionName, input, document)) {
            DBCollection collection = getCollectionForName(collectionName);
            batchCollector.collectCreateInput(input, collection, document);
        }
    }

    private void collectUpdateInput(BatchUpdateInput input, MongoBatchCollector batchCollector) {
        EntityRecord entityRecord = input.getEntityRecord();
        String collectionName = getCollectionName(entityRecord.getTypeCode());
        // The record must carry a HybrisId, since its key selects the document to update.
        DBObject document = this.entityRecord2DBObjectConverter.convertForUpdate(entityRecord);

        DBObject query = new BasicDBObject();
        query.put("_id", getMongoKey(entityRecord
                .getHybrisId().getKey()));
        // Versioning must run before collecting so that both the document and the query carry the
        // version fields.
        applyVersioning(entityRecord, document, query);

        if (!batchCollector.collectUpdateInput(collectionName, input, document, query)) {
            DBCollection collection = getCollectionForName(collectionName);
            batchCollector.collectUpdateInput(input, collection, document, query);
        }
    }

    private void collectDeleteInput(BatchUpdateInput input, MongoBatchCollector batchCollector) {
        EntityRecord entityRecord = input.getEntityRecord();
        // The collection comes from the id's type code rather than the record's type code.
        String collectionName = getCollectionName(entityRecord.getHybrisId().getTypeCode());
        Object documentKey = getMongoKey(entityRecord.getHybrisId().getKey());

        if (!batchCollector.collectDeleteInput(collectionName, documentKey)) {
            DBCollection collection = this.getCollectionForTypeCode(entityRecord.getHybrisId()
                    .getTypeCode());
            batchCollector.collectDeleteInput(collection, documentKey);
        }
    }

    @Override
    public void removeTenants(Set<String> tenants, Set<String> typeCodes) {
        // Drops each type's collection for each tenant, then removes each tenant's entry from
        // yTenants, where the tenant is the _id.
        for (String tenant : tenants) {
            for (String typeCode : typeCodes) {
                removeTypecode(tenant, typeCode);
            }
        }
        DBCollection col = getDB().getCollection("yTenants");
        for (String tenant : tenants) {
            col.remove(new BasicDBObject("_id", tenant));
        }
    }

    /**
     * Uses the same retry scheme as createIndex: only network failures repeat the attempt. A type
     * without a persistence name, or whose collection does not exist, counts as done with nothing
     * dropped.
     */
    private void removeTypecode(String tenant, String typeCode) {
        final long start = System.currentTimeMillis();
        boolean success = false;
        int retry = 0;
        ManagedObjectType type = this.typeSystem.getManagedObjectType(typeCode);
        try {
            while (!success) {
                try {
                    if (type.getPersistenceInfo().getName() != null) {
                        if (getDB().collectionExists(
                                getCollectionName(tenant, type.getTypeCode()))) {
                            DBCollection collectionForTypeCode = getCollectionForTypeCode(
                                    tenant, type.getTypeCode());
                            collectionForTypeCode.drop();
                            if(LOG.isDebugEnabled()){
                                LOG.debug("Dropping mongo collection " + collectionForTypeCode.getName());
                            }
                        }
                    }
                    if(LOG.isDebugEnabled()){
                        LOG.debug("Dropping mongo type " + typeCode);
                    }
                    success = true;
                } catch (MongoException.Network e) {
                    LOG.warn("Could not drop mongo type: " + typeCode + ". "
                            + e.getLocalizedMessage() + " retrying... " + retry);
                    retry++;
                    if (retry > retryCount) {
                        LOG.warn("Could not drop mongo type " + typeCode, e);
                        throw e;
                    }
                    sleep(retry);
                }
            }
        } catch (RuntimeException e) {
            LOG.error("Got exception after [ms] " + (System.currentTimeMillis() - start) + " : "
                    + e.getLocalizedMessage());
            throw e;
        }

    }

    @Override
    public void cleanSystem(final Set<String> typeCodes) {
        final long start = System.currentTimeMillis();
        boolean success = false;
        int retry = 0;
        try {
            while (!success) {
                try {
                    getDB().dropDatabase();
                    LOG.debug("Dropping mongo database");
                    success = true;
                } catch (final CommandFailureException e) {
                    LOG.debug("Could not Drop mongo database. Dropping all collections instead!");
                    // The fallback reports success unconditionally, so the isInitialized check
                    // below is what catches a cleanup that left the marker behind.
                    success = dropAllUserCollections();
                } catch (MongoException.Network e) {
                    LOG.warn("Could not drop mongo database: " + e.getLocalizedMessage()
                            + " retrying... " + retry);

                    retry++;
                    if (retry > retryCount) {
                        LOG.warn("Could not drop mongo database: " + getDB().getName(), e);
                        throw e;
                    }
                    sleep(retry);
                }
            }
            if (isInitialized()) {
                throw new SystemException("Unable to drop MongoDB database "
                        + getDB().getName());
            }
        } catch (RuntimeException e) {
            LOG.error("Got exception after [ms] " + (System.currentTimeMillis() - start) + " : "
                    + e.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * Collections whose names start with "system." are left in place; all others are dropped, and
     * the method returns true.
     */
    private boolean dropAllUserCollections() {
        // Dropping user collections
        String SYSTEM_COLLECTION_PREFIX = "system.";
        Set<String> collectionNames = getDB().getCollectionNames();
        for (String collectionName : collectionNames) {
            DBCollection dbCollection = getDB().getCollection(collectionName);
            if (!collectionName.startsWith(SYSTEM_COLLECTION_PREFIX)) {
                dbCollection.drop();
            }
        }
        return true;
    }

    @Override
    public HybrisId generateKey(String typeCode, String tenant) {
        // No database access: a new ObjectId string is made locally, and getMongoKey turns it back
        // into an ObjectId when the record is stored.
        return new HybrisId(tenant, typeCode, new ObjectId().toString());
    }

    @Override
    public Iterable<String> getJoinCodes(Query query) {
        // Always an empty list.
        return Lists.newArrayList();
    }

    @Override
    public long count(Query query) {
        // Builds the same criteria as query and counts through getCount, so paging properties do
        // not apply.
        return getCount(toCriteria(query));
    }

    @Override
    public void iterate(Criteria criteria, Set<String> attributes, Set<String> languages, EntityRecordCallback recordCallback) {
        // Each document is converted and handed to the callback as it is read, so results are not
        // held in memory; the cursor is closed when iteration ends or the callback throws.
        try (DBCursor dbCursor = find(criteria, attributes)) {
            for (DBObject next : dbCursor) {
                recordCallback.processRecord(dbObject2EntityRecordConverter.convert(criteria.getTenant(),
                        next, attributes, languages));
            }
        }
    }

    @Override
    public void increment(HybrisId id, String attributeName, Number amount) {
        // Updates the one document with the id's key through $inc; upsert is true, so a missing
        // document is created holding the amount. A field at 5 incremented by 3 becomes 8. SAFE
        // write concern waits for the server to acknowledge the write.
        final DBObject query = new BasicDBObject("_id",
                getMongoKey(id.getKey()));
        final DBObject updateOperation = new BasicDBObject("$inc", new BasicDBObject(
                attributeName, amount));
        DBCollection collection = this.getCollectionForTypeCode(id.getTypeCode());
        collection.update(query, updateOperation, true, false, WriteConcern.SAFE);
    }

    @Override
    public void maximum(HybrisId id, String attributeName, Number newValue) {
        // Maximum uses $lt: the update matches only when the stored value is less than the new
        // value or the field is absent.
        minMaxInternal(id, attributeName, newValue, "$lt");
    }

    @Override
    public void maximum(HybrisId id, String attributeName, Date newValue) {
        minMaxInternal(id, attributeName, newValue, "$lt");
    }

    @Override
    public void minimum(HybrisId id, String attributeName, Number newValue) {
        // Minimum uses $gt: the update matches only when the stored value is greater than the new
        // value or the field is absent.
        minMaxInternal(id, attributeName, newValue, "$gt");
    }

    @Override
    public void minimum(HybrisId id, String attributeName, Date newValue) {
        minMaxInternal(id, attributeName, newValue, "$gt");
    }

    /**
     * The $or filter decides whether the $set applies: for maximum with a stored 5 and new 8, 5 <
     * 8 matches and the field becomes 8; with a stored 10 nothing matches and 10 stays. The write
     * is an upsert with NORMAL write concern, unlike the SAFE used by increment.
     */
    private void minMaxInternal(HybrisId id, String attributeName, Object newValue,
            String mongoCompareOperator) {
        final BasicDBObject query = new BasicDBObject();
        query.append("_id", getMongoKey(id.getKey()));
        query.append("$or", new BasicDBObject[] {
                new BasicDBObject(attributeName, new BasicDBObject(mongoCompareOperator,
                        newValue)),
                new BasicDBObject(attributeName, new BasicDBObject("$exists", false)) });
        final DBObject updateOperation = new BasicDBObject("$set", new BasicDBObject(
                attributeName, newValue));
        DBCollection collection = this.getCollectionForTypeCode(id.getTypeCode());
        collection.update(query, updateOperation, true, false, WriteConcern.NORMAL);

    }

    @Override
    public void addToSet(HybrisId id, String attributeName, Set<?> newValues) {
        final DBObject query = new BasicDBObject("_id",
                getMongoKey(id.getKey()));
        // $each adds every given value not already in the array and leaves existing ones alone;
        // the upsert creates the document when it is missing.
        BasicDBList objects = new BasicDBList();
        objects.addAll(newValues);
        final DBObject updateOperation = new BasicDBObject("$addToSet", new BasicDBObject(
                attributeName, new BasicDBObject("$each", objects)));
        DBCollection collection = this.getCollectionForTypeCode(id.getTypeCode());
        collection.update(query, updateOperation, true, false, WriteConcern.NORMAL);
    }

    @Override
    public void removeFromSet(HybrisId id, String attributeName, Set<?> values) {
        final DBObject query = new BasicDBObject("_id",
                getMongoKey(id.getKey()));
        // $pull with $in removes every array element equal to any given value; values not present
        // are ignored.
        BasicDBList objects = new BasicDBList();
        objects.addAll(values);
        final DBObject updateOperation = new BasicDBObject("$pull", new BasicDBObject(
                attributeName, new BasicDBObject("$in", objects)));
        DBCollection collection = this.getCollectionForTypeCode(id.getTypeCode());
        collection.update(query, updateOperation, true, false, WriteConcern.NORMAL);
    }

    public void setMongoBatchCollectorFactory(
            MongoBatchCollectorFactory mongoBatchCollectorFactory) {
        // batchUpdate, and so update, take a new collector from this factory on every call.
        this.mongoBatchCollectorFactory = mongoBatchCollectorFactory;
    }

    /**
     * Linear back-off: retry n waits n times retryWaitMiliseconds. An interrupt restores the
     * thread's interrupted flag and ends the retry loop with a SystemException.
     */
    private void sleep(long retry) {
        try {
            Thread.sleep(retry * retryWaitMiliseconds);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new SystemException("Interrupted while waiting to retry", ie);
        }
    }

    /**
     * Number of retries after a network failure; with 0 the first failure is rethrown, since the
     * counter becomes 1 and exceeds it.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Base wait in milliseconds, multiplied by the retry number in sleep.
     */
    public void setRetryWaitMiliseconds(int retryWaitMiliseconds) {
        this.retryWaitMiliseconds = retryWaitMiliseconds;
    }

}
