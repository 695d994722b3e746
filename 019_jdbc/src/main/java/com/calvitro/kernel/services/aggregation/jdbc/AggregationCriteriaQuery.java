/*
 * Turns the aggregation model of a POJO class into one grouped SQL query, runs it through
 * JdbcTemplate and maps each row back into a new POJO by reflection. Restrictions added through
 * where, and or or are split by their left value. Those naming an aggregate field go into a having
 * chain, and the rest go into a where chain. Both chains stay in fields and only reach the
 * criteria builder when buildCriteria runs inside resultList or getCriteria. resultList goes
 * through the cache controller, keyed by the built criteria, when caching is on and the TTL is at
 * least 0. Rows whose count is zero are dropped from the results.
 */
package com.calvitro.kernel.services.aggregation.jdbc;

import ch.lambdaj.Lambda;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.LiveDataRestrictions;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.Page;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.annotations.Grouped;
import com.calvitro.kernel.api.enums.GroupOperation;
import com.calvitro.kernel.api.exceptions.AmbiguousIdentifierException;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.api.query.ChainExpressionImpl;
import com.calvitro.kernel.engine.jdbc.criteria.CriteriaBuilder;
import com.calvitro.kernel.engine.jdbc.criteria.CriteriaBuilderImpl;
import com.calvitro.kernel.engine.jdbc.criteria.SqlQuery;
import com.calvitro.kernel.engine.jdbc.criteria.SqlQueryConverter;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.regioncache.CacheValueLoadException;
import com.calvitro.kernel.regioncache.CacheValueLoader;
import com.calvitro.kernel.regioncache.QueryCacheKeyGenerator;
import com.calvitro.kernel.regioncache.impl.QueryCacheWrapper;
import com.calvitro.kernel.regioncache.key.CacheKey;
import com.calvitro.kernel.regioncache.key.QueryCacheKey;
import com.calvitro.kernel.services.aggregation.Aggregate;
import com.calvitro.kernel.services.aggregation.AggregationGroup;
import com.calvitro.kernel.services.aggregation.AggregationModel;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Matchers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.ReflectionUtils;

/**
 * Criteria query that computes aggregates through JDBC group-by queries.
 *
 */
public class AggregationCriteriaQuery<POJO> implements CriteriaQuery<POJO> {

    private static final Logger log = LoggerFactory.getLogger(AggregationCriteriaQuery.class);

    private final AggregationModel model;
    private final CriteriaBuilder criteriaBuilder;
    private final Class<POJO> pojoClass;
    private final JdbcTemplate jdbcTemplate;
    private final ValueConverter valueConverter;
    private final CacheController cacheController;
    private final QueryCacheKeyGenerator queryCacheKeyGenerator;

    /**
     * Conditions on aggregate values, grown by operation; stays null until the first restriction
     * whose left value names an aggregate field.
     */
    private ChainExpression<AggregateAttribute> havingChain;
    /**
     * Conditions on plain attributes and group values, grown by operation; stays null until the
     * first such restriction.
     */
    private ChainExpression<QueryAttribute> whereChain;
    private final SqlQueryConverter criteriaConverter;

    /**
     * True only while both a cache controller and a key generator are present; setCacheable
     * recomputes it under the same rule.
     */
    private boolean cacheEnabled = false;

    public AggregationCriteriaQuery(final Class<POJO> pojoClass, final String tenant, final JdbcTemplate jdbcTemplate,
                                    final ValueConverter valueConverter, final SqlQueryConverter criteriaConverter,
                                    final AggregationModel model) {
        // Passes null cache collaborators, so queries built this way never use the cache.
        this(pojoClass, tenant, jdbcTemplate, valueConverter, criteriaConverter, model, null, null);
    }

    public AggregationCriteriaQuery(final Class<POJO> pojoClass, final String tenant, final JdbcTemplate jdbcTemplate,
                                    final ValueConverter valueConverter, final SqlQueryConverter criteriaConverter,
                                    final AggregationModel model, final CacheController cacheController,
                                    final QueryCacheKeyGenerator queryCacheKeyGenerator) {

        // A null model fails here, before the criteria builder is bound to the model's type code
        // and the tenant.
        Preconditions.checkNotNull(model, "model must not be null");

        this.pojoClass = pojoClass;
        this.model = model;
        this.jdbcTemplate = jdbcTemplate;
        this.criteriaConverter = criteriaConverter;
        this.criteriaBuilder = new CriteriaBuilderImpl(tenant, this.model.getTypeCode());
        this.valueConverter = valueConverter;
        this.cacheController = cacheController;
        this.queryCacheKeyGenerator = queryCacheKeyGenerator;
        if (cacheController != null && queryCacheKeyGenerator != null) {
            this.cacheEnabled = true;
        }
        // Runs last, so an unsupported model throws UnsupportedOperationException from the
        // constructor and no query object is returned.
        checkUnsupportedOperations();
    }

    /**
     * Each aggregate field must carry the Aggregate annotation and each group field the Grouped
     * annotation, because their schemaless flags are read directly. A DISTINCT aggregate or any
     * schemaless field is rejected.
     */
    private void checkUnsupportedOperations() {

        for (final Aggregate aggregates : this.model.getAggregates()) {
            if (aggregates.getOperator().equals(AggregateOperator.DISTINCT)) {
                throw new UnsupportedOperationException("Operator DISTINCT in not supported");
            }
            if (aggregates.getField().getAnnotation(com.calvitro.kernel.api.annotations.Aggregate.class).schemaless()) {
                throw new UnsupportedOperationException("Schemaless attributes not supported in JdbcAggregationService");
            }
        }
        for (final AggregationGroup group : this.model.getGroups().values()) {
            if (group.getField().getAnnotation(Grouped.class).schemaless()) {
                throw new UnsupportedOperationException("Schemaless attributes not supported in JdbcAggregationService");
            }
        }
        for (final AggregationGroup group : this.model.getGroups().values()) {
            if (group.getField().getAnnotation(Grouped.class).schemaless()) {
                throw new UnsupportedOperationException("Schemaless attributes not supported in JdbcAggregationService");
            }
        }

    }

    /**
     * The select list always starts with a COUNT of id aliased rowcount, which toPojo reads to
     * drop empty rows. Each aggregate follows, aliased by its POJO field name so toPojo can read
     * the column by that name. Only EQ groups become group-by columns; groups with other
     * operations only filter through the where chain. For example, a sum aggregate on field total
     * plus an EQ group on region, built with addGroups true, selects rowcount, total and region
     * and groups by region.
     */
    private void buildCriteria(final boolean addGroups) {

        final ArrayList<AggregateAttribute> selectAttributes = new ArrayList<>(this.pojoClass.getFields().length);
        selectAttributes.add(new AggregateAttribute(this.model.getTypeCode(), "id", "rowcount", AggregateOperator.COUNT));
        for (final Aggregate aggregate : this.model.getAggregates()) {
            final AggregateAttribute selectAttribute = new AggregateAttribute(this.model.getTypeCode(), aggregate.getAttribute(),
                    aggregate.getFieldName(), aggregate.getOperator());
            selectAttributes.add(selectAttribute);
            log.debug(selectAttribute.toString());

        }

        // A set, so two groups on the same attribute yield a single group-by column.
        final Set<QueryAttribute> groupByAttributes = new HashSet<>();
        for (final AggregationGroup groupBy : this.model.getGroups().values()) {
            if (groupBy.getOperation() != GroupOperation.EQ) {
                continue;
            }
            final QueryAttribute groupAttribute = new QueryAttribute(this.model.getTypeCode(), groupBy.getAttribute());
            groupByAttributes.add(groupAttribute);

            // Group columns are aliased by field name, which toPojo needs in order to fill group
            // fields; getCriteria builds without them.
            if (addGroups) {
                final AggregateAttribute selectAttribute = new AggregateAttribute(this.model.getTypeCode(), groupBy.getAttribute(),
                        groupBy.getField().getName());
                selectAttributes.add(selectAttribute);
            }
        }
        this.criteriaBuilder.select(selectAttributes);

        this.criteriaBuilder.groupBy(groupByAttributes);

        // The chains are handed over only here, so restrictions must be added before resultList or
        // getCriteria is called.
        if (this.whereChain != null) {
            this.criteriaBuilder.where(this.whereChain);
        }
        if (this.havingChain != null) {
            this.criteriaBuilder.having(this.havingChain);
        }

    }

    /**
     * Builds the criteria without group columns in the select list and returns it without running
     * any SQL.
     */
    public Criteria getCriteria() {
        buildCriteria(false);
        return this.criteriaBuilder.getCriteria();
    }

    @Override
    public CriteriaQuery<POJO> setTTL(final long ttl) {
        this.criteriaBuilder.setTTL(ttl);
        return this;
    }

    /**
     * Reads whatever criteria the builder already holds, so buildCriteria must have run first.
     * Each row is mapped by toPojo, and the nulls it returns for zero-count rows are filtered out
     * of the list.
     */
    public List<POJO> resultListInternal() {
        final SqlQueryConverter.SqlParameters sqlStruct = this.criteriaConverter.build((SqlQuery) this.criteriaBuilder.getCriteria());
        log.debug("sql:{}, parameters:{}", sqlStruct.getSql(), sqlStruct.getParameters());

        final Collection<POJO> pojos = this.jdbcTemplate.query(sqlStruct.getSql(), sqlStruct.getParameters(), new RowMapper<POJO>() {
            @Override
            public POJO mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
                return toPojo(resultSet);
            }
        });
        return Lambda.filter(Matchers.notNullValue(), pojos);
    }

    @Override
    public List<POJO> resultList() {
        // Builds with group columns so that toPojo can set the group fields of each result.
        buildCriteria(true);
        final SqlQuery criteria = (SqlQuery) this.criteriaBuilder.getCriteria();

        // A negative TTL bypasses the cache even when caching is on; the service injects -1 unless
        // configured otherwise.
        if (this.cacheEnabled && criteria.getTTLms() >= 0) {

            final QueryCacheKey cacheKey = this.queryCacheKeyGenerator.generate(criteria);
            log.debug("criteria={}", criteria);
            log.debug("cacheKey={}", cacheKey);
            // On a miss the loader runs resultListInternal and the result is stored for the
            // criteria's TTL in milliseconds.
            final Object cacheRetrieval = this.cacheController.getWithLoader(cacheKey,
                    new CacheValueLoader<Serializable>() {

                        @Override
                        public Serializable load(final CacheKey key) throws CacheValueLoadException {
                            return (Serializable) resultListInternal();
                        }

                    }, criteria.getTTLms());

            // The cache can hand back either a QueryCacheWrapper or the bare list, and both are
            // returned as the list.
            if (cacheRetrieval instanceof QueryCacheWrapper) {
                return (List<POJO>) ((QueryCacheWrapper) cacheRetrieval).unwrap();
            } else {
                return (List<POJO>) cacheRetrieval;
            }
        } else {
            return resultListInternal();
        }
    }

    /**
     * Paging is not supported for aggregate queries.
     */
    public Page<POJO> resultList(final Pageable pageable) {
        throw new UnsupportedOperationException();
    }

    public POJO uniqueResult() throws AmbiguousIdentifierException, ManagedObjectNotFoundException {
        return internalUniqueResult(true);
    }

    public POJO optionalUniqueResult() throws AmbiguousIdentifierException {
        return internalUniqueResult(false);
    }

    /**
     * An empty or null result list throws ManagedObjectNotFoundException when mandatory and
     * returns null otherwise. Two or more rows always throw AmbiguousIdentifierException, so a
     * grouped query must be narrowed to a single group first.
     */
    private POJO internalUniqueResult(final boolean mandatory) {
        final Collection<POJO> resultList = resultList();
        if (resultList == null || resultList.isEmpty()) {
            if (mandatory) {
                throw new ManagedObjectNotFoundException("Could not retrieve result for " + this);
            } else {
                return null;
            }
        }
        if (resultList.size() > 1) {
            throw new AmbiguousIdentifierException("Ambiguous result, retrieved " + resultList.size() + " results for " + this);
        }
        return resultList.iterator().next();
    }

    public String getTypeCode() {
        return null;
    }

    @Override
    public <M extends ManagedObject> CriteriaQuery<POJO> join(final Class<M> joinManagedClass, final String alias) {
        // Joins, join conditions and ordering go straight to the criteria builder and are not part
        // of the where or having chains.
        this.criteriaBuilder.join(joinManagedClass, alias);
        return this;
    }

    @Override
    public <M extends ManagedObject, ATTRIBUTE> CriteriaQuery<POJO> on(final AttributeType<M, ATTRIBUTE> attribute) {
        this.criteriaBuilder.on(attribute);
        return this;
    }

    @Override
    public CriteriaQuery<POJO> on(final String attribute) {
        this.criteriaBuilder.on(attribute);
        return this;
    }

    @Override
    public CriteriaQuery<POJO> where(final CriteriaExpression<?, ?> restriction) {
        // Behaves exactly like and: the first restriction starts a chain, and later ones are ANDed
        // onto it.
        return operation(restriction, Operator.AND);
    }

    @Override
    public CriteriaQuery<POJO> and(final CriteriaExpression<?, ?> restriction) {
        return operation(restriction, Operator.AND);
    }

    @Override
    public CriteriaQuery<POJO> or(final CriteriaExpression<?, ?> restriction) {
        return operation(restriction, Operator.OR);
    }

    /**
     * Null restrictions and compound restrictions leave the query unchanged. A live data group
     * restriction supplies group values by position, and every other restriction becomes a having
     * or a where condition depending on whether its left value names an aggregate field. Once a
     * chain exists, an operator other than AND or OR adds nothing to it.
     */
    private CriteriaQuery<POJO> operation(final CriteriaExpression<?, ?> restriction, final Operator operator) {
        if (restriction == null) {
            return this;
        }

        if (restriction.isCompound()) {
            return this;
        }

        if (restriction instanceof LiveDataRestrictions.LivaDataGroupRestriction) {
            final LiveDataRestrictions.LivaDataGroupRestriction groupRestriction = (LiveDataRestrictions.LivaDataGroupRestriction) restriction;
            final String[] groupValues = (String[]) groupRestriction.getRightValue();

            // Stops at whichever is shorter, the values or the model's groups, so extra values are
            // ignored and a null array adds nothing.
            for (int i = 0; groupValues != null && i < groupValues.length && i < this.model.getGroups().size(); i++) {
                final String groupValue = groupValues[i];
                // Groups are looked up by position starting at 1. For example, values ["EU","web"]
                // add a condition on group 1's attribute with "EU", then a condition on group 2's
                // attribute with "web".
                final AggregationGroup modelGroup = this.model.getGroups().get(i + 1);
                // The group operation is mapped to an Operator by its enum name, so each
                // GroupOperation name must also exist in Operator.
                final ChainExpression<QueryAttribute> chainExpression = new ChainExpressionImpl(new QueryAttribute(
                        this.model.getTypeCode(), modelGroup.getAttribute()), Operator.valueOf(modelGroup.getOperation().name()),
                        groupValue);

                if (this.whereChain == null) {
                    this.whereChain = chainExpression;
                } else {
                    switch (operator) {
                        case AND:
                            this.whereChain.and(chainExpression);
                            break;
                        case OR:
                            this.whereChain.or(chainExpression);
                            break;
                        default:
                            break;
                    }
                }
            }

            return this;
        }

        // Matched against aggregate field names, not database attribute names.
        final Aggregate aggregate = getAggregate(restriction.getLeftValue());

        if (aggregate != null) {
            final AggregateAttribute leftValue = new AggregateAttribute(this.model.getTypeCode(), aggregate.getAttribute(),
                    aggregate.getOperator());
            String rightValue = restriction.getRightValue().toString();
            Operator havingOp = restriction.getOperator();
            // a count of zero means no rows, which the having clause sees as null
            if (StringUtils.equals("0", rightValue) && havingOp == Operator.EQ) {
                // For example, and(total EQ "0") becomes a having condition "total IS NULL" with
                // no right value.
                havingOp = Operator.IS_NULL;
                rightValue = null;
            }
            // The first aggregate condition starts the chain, and later ones are attached to it
            // with the caller's AND or OR.
            if (this.havingChain == null) {
                this.havingChain = new ChainExpressionImpl(leftValue, havingOp, rightValue);
            } else {

                switch (operator) {
                    case AND:
                        this.havingChain.and(new ChainExpressionImpl(leftValue, havingOp, rightValue));
                        break;
                    case OR:
                        this.havingChain.or(new ChainExpressionImpl(leftValue, havingOp, rightValue));
                        break;
                    default:
                        break;
                }
            }
        } else {

            // The left value's string form is used as the attribute name, and the right value is
            // passed through unconverted.
            final ChainExpression<QueryAttribute> chainExpression = new ChainExpressionImpl(new QueryAttribute(this.model.getTypeCode(),
                    restriction.getLeftValue().toString()), restriction.getOperator(), restriction.getRightValue());

            if (this.whereChain == null) {
                this.whereChain = chainExpression;
            } else {
                switch (operator) {
                    case AND:
                        this.whereChain.and(chainExpression);
                        break;
                    case OR:
                        this.whereChain.or(chainExpression);
                        break;
                    default:
                        break;
                }
            }
        }

        return this;
    }

    @Override
    public CriteriaQuery<POJO> order(final String attribute) {
        this.criteriaBuilder.order(attribute);
        return this;
    }

    @Override
    public CriteriaQuery<POJO> order(final String attribute, final boolean ascending) {
        this.criteriaBuilder.order(attribute, ascending);
        return this;
    }

    @Override
    public <MANAGED extends ManagedObject, ATTRIBUTE> CriteriaQuery<POJO> order(final AttributeType<MANAGED, ATTRIBUTE> attribute) {
        this.criteriaBuilder.order(attribute);
        return this;
    }

    @Override
    public <MANAGED extends ManagedObject, ATTRIBUTE> CriteriaQuery<POJO> order(final AttributeType<MANAGED, ATTRIBUTE> attribute,
                                                                                final boolean ascending) {
        this.criteriaBuilder.order(attribute, ascending);
        return this;
    }

    @Override
    public CriteriaQuery<POJO> limit(final int count) {
        // Limit, TTL and cacheable flags are stored on the builder and take effect when the
        // criteria is built.
        this.criteriaBuilder.limit(count);
        return this;
    }

    @Override
    public CriteriaQuery<POJO> setCacheable(final boolean cacheable) {
        this.criteriaBuilder.setCacheable(cacheable);
        // Turning caching on has no effect unless both cache collaborators were given at
        // construction.
        this.cacheEnabled = cacheable && this.cacheController != null && this.queryCacheKeyGenerator != null;
        return this;
    }

    /**
     * Compares the toString of the candidate against each aggregate's field name. The first match
     * wins, and a null or unmatched candidate returns null.
     */
    private Aggregate getAggregate(final Object potential) {
        if (potential != null) {
            for (final Aggregate aggregate : this.model.getAggregates()) {
                if (aggregate.getFieldName().equals(potential.toString())) {
                    return aggregate;
                }
            }
        }
        return null;
    }

    /**
     * A zero rowcount returns null. For example, an ungrouped query over no rows still yields one
     * row with a count of 0, and that row is dropped. Otherwise a new bean is made with the
     * no-argument constructor, and aggregate and EQ group fields are filled by column name after
     * value conversion.
     */
    private POJO toPojo(final ResultSet resultSet) {
        try {
            final int roucount = resultSet.getInt("rowcount");
            log.debug("rowcount:{}", roucount);
            if (roucount == 0) {
                return null;
            }
            final POJO bean = this.pojoClass.newInstance();
            for (final Aggregate aggregate : this.model.getAggregates()) {
                final Object resultSetObject = resultSet.getObject(aggregate.getFieldName());
                // A null SQL value leaves the field at the default the bean was constructed with.
                if (resultSetObject == null) {
                    continue;
                }
                final Object value = this.valueConverter.convertToAtomicType(aggregate.getField().getType(), resultSetObject);
                // Makes private POJO fields writable by reflection.
                aggregate.getField().setAccessible(true);
                ReflectionUtils.setField(aggregate.getField(), bean, value);
            }
            for (final AggregationGroup aggregationGroup : this.model.getGroups().values()) {
                if (aggregationGroup.getOperation() != GroupOperation.EQ) {
                    continue;
                }
                aggregationGroup.getField().setAccessible(true);
                // Group columns exist only when the criteria was built with group columns, which
                // resultList always does.
                try {
                    ReflectionUtils.setField(aggregationGroup.getField(), bean,
                            this.valueConverter.convertToAtomicType(aggregationGroup.getField().getType(),
                                    resultSet.getObject(aggregationGroup.getField().getName())));
                } catch (final Exception e) {
                    // Logs the field, its type and the raw value with its class, then rethrows the
                    // original exception unchanged.
                    final Object value = resultSet.getObject(aggregationGroup.getField().getName());
                    log.error("error setting field:{}, type:{}, value:{}, value-type:{}", new Object[] {aggregationGroup.getField().getName(),
                                    aggregationGroup.getField().getType(), value, value != null ? value.getClass() : "null"});
                    throw e;
                }
            }
            return bean;
        } catch (InstantiationException | IllegalAccessException | SQLException e) {
            log.error("error initializing bean", e);
            // Throwables.propagate always throws here, wrapping checked exceptions in a
            // RuntimeException, so the return below is never reached.
            Throwables.propagate(e);
            return null;
        }
    }

}
