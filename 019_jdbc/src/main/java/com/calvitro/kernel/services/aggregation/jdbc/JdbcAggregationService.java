/*
 * Computes aggregates on demand by building a fresh AggregationCriteriaQuery for each request,
 * bound to the current tenant and the model scanned from the POJO class. Positional group values
 * become restrictions on the model's groups in order, and the query's rows are returned. Nothing
 * is stored between calls, so clearing does nothing and recalculation is refused. Collaborators
 * arrive through setters, and caching happens only when a cache controller is set and the TTL is
 * at least 0.
 */
package com.calvitro.kernel.services.aggregation.jdbc;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.engine.jdbc.criteria.SqlQueryConverter;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.regioncache.QueryCacheKeyGenerator;
import com.calvitro.kernel.regioncache.impl.ToStringKeyGenerator;
import com.calvitro.kernel.services.aggregation.AggregationGroup;
import com.calvitro.kernel.services.aggregation.AggregationModel;
import com.calvitro.kernel.services.aggregation.AggregationPojoScanner;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Precalculation free aggregation service (executes aggregation fetching query at the moment of calling)
 *
 */
public class JdbcAggregationService implements AggregationService {

    private final Logger log = LoggerFactory.getLogger(JdbcAggregationService.class);

    private AggregationPojoScanner aggregationPojoScanner;
    private TenantContextService tenantContextService;
    private ValueConverter valueConverter;
    private JdbcTemplate jdbcTemplate;
    private SqlQueryConverter criteriaConverter;
    /**
     * Default key generator, replaceable through its setter; it has no effect until a cache
     * controller is also set.
     */
    private QueryCacheKeyGenerator queryCacheKeyGenerator = new ToStringKeyGenerator(true);
    private CacheController cacheController;
    /**
     * Injected from configuration (-1 when not configured). A negative TTL turns off result
     * caching, since resultList caches only when the TTL is at least 0.
     */
    @Value("${kernel.cache.jdbc.aggregation.ttl:-1}")
    private Integer ttl = -1;

    /**
     * Returns every row of the grouped query, one per combination of EQ group values left after
     * the positional filters.
     */
    public <POJO> Collection<POJO> getAggregates(final Class<POJO> pojoClass, final Object... group) {
        return createCriteriaQueryInternal(pojoClass, group).resultList();
    }

    /**
     * Never returns null: with no rows it returns a fresh instance, and with several rows it
     * returns the first one instead of failing.
     */
    public <POJO> POJO getAggregate(final Class<POJO> pojoClass, final Object... group) {
        Preconditions.checkNotNull(pojoClass);
        Preconditions.checkNotNull(group);
        return notEmptyPojo(pojoClass, createCriteriaQueryInternal(pojoClass, group));
    }

    /**
     * Nothing is stored between calls, so there is nothing to clear.
     */
    public <POJO> void clearAggregates(final Class<POJO> pojoClass, final Object... group) {
        // do nothing
    }

    /**
     * Each call builds a fresh query for the current tenant, with the service's TTL.
     */
    public <POJO> CriteriaQuery<POJO> createCriteriaQuery(final Class<POJO> pojoClass) {
        // The scanner's model must not be null, or the constructor throws; the configured TTL is
        // applied after construction.
        return new AggregationCriteriaQuery<>(pojoClass, this.tenantContextService.getCurrentTenant(), this.jdbcTemplate,
                this.valueConverter, this.criteriaConverter, this.aggregationPojoScanner.getAggregationModel(pojoClass), this.cacheController,
                this.queryCacheKeyGenerator).setTTL(this.ttl);
    }

    <POJO> CriteriaQuery<POJO> createCriteriaQueryInternal(final Class<POJO> pojoClass, final Object... group) {
        // group[0] filters on model group 1, group[1] on group 2, and so on, each using that
        // group's operation mapped to an Operator by name. There must be no more values than the
        // model has groups, since the lookup for an extra position finds no group.
        final AggregationModel model = this.aggregationPojoScanner.getAggregationModel(pojoClass);
        final CriteriaQuery<POJO> aggQuery = createCriteriaQuery(pojoClass);

        for (int i = 0; i < group.length; i++) {
            final AggregationGroup modelGroup = model.getGroups().get(i + 1);
            aggQuery.and((CriteriaExpression) new RawRestrictions.DefaultRestriction(modelGroup.getAttribute(),
                    Operator.valueOf(modelGroup.getOperation().name()), group[i], null));
        }
        return aggQuery;

    }

    /**
     * An empty result yields a fresh instance from the no-argument constructor; if that fails,
     * propagate throws. Otherwise the first row is returned.
     */
    private <POJO> POJO notEmptyPojo(final Class<POJO> pojoClass, final CriteriaQuery<POJO> criteriaQueryInternal) {
        final List<POJO> pojos = criteriaQueryInternal.resultList();
        if (pojos.isEmpty()) {
            try {
                return pojoClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                log.error("error initializing pojo " + pojoClass.getName());
                Throwables.propagate(e);
            }
        }
        return pojos.iterator().next();
    }

    /**
     * This service keeps no precomputed data, so recalculation is rejected, in line with
     * isRecalculationEnabled returning false.
     */
    public void recalculateAggregation(final Class<?> pojoClass) {
        throw new UnsupportedOperationException(
                "Recalculation of aggregates is not supported by this aggregation strategy!");
    }

    public boolean isRecalculationEnabled() {
        return false;
    }

    @Required
    public void setAggregationPojoScanner(final AggregationPojoScanner aggregationPojoScanner) {
        this.aggregationPojoScanner = aggregationPojoScanner;
    }

    @Required
    public void setTenantContextService(final TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    @Required
    public void setValueConverter(final ValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }

    @Required
    public void setJdbcTemplate(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Required
    public void setCriteriaConverter(final SqlQueryConverter criteriaConverter) {
        this.criteriaConverter = criteriaConverter;
    }

    public void setQueryCacheKeyGenerator(final QueryCacheKeyGenerator queryCacheKeyGenerator) {
        this.queryCacheKeyGenerator = queryCacheKeyGenerator;
    }

    public void setCacheController(final CacheController cacheController) {
        this.cacheController = cacheController;
    }

    /**
     * Overrides the injected TTL; a value of 0 or more enables caching when a cache controller is
     * set.
     */
    protected void setTtl(final int ttl) {
        this.ttl = ttl;
    }

}
