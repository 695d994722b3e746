/*
 * Collects the parts of a JDBC query for one tenant and type code through chained setters, and
 * getCriteria turns them into a SqlQuery. Only select, where, groupBy, having, the cache flag and
 * the TTL are stored. join, on, order and limit return the builder without recording anything, and
 * and/or throw. Each setter replaces the earlier value, so calling where twice keeps only the last
 * restriction.
 */
package com.calvitro.kernel.engine.jdbc.criteria;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;

public class CriteriaBuilderImpl implements CriteriaBuilder {

    private final String tenant;
    private final String typeCode;

    private Iterable<AggregateAttribute> select;
    private ChainExpression where;
    private Iterable<QueryAttribute> groupBy;
    private ChainExpression having;

    /**
     * ttl stays 0 and cachable stays false until setTTL or setCacheable is called.
     */
    private long ttl;
    private boolean cachable;


    public CriteriaBuilderImpl(String tenant, String typeCode) {
        this.tenant = tenant;
        this.typeCode = typeCode;
    }

    @Override
    public CriteriaBuilder select(Iterable<AggregateAttribute> select) {
        this.select = select;
        return this;
    }

    @Override
    public CriteriaBuilder groupBy(Iterable<QueryAttribute> groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    @Override
    public CriteriaBuilder having(ChainExpression having) {
        this.having = having;
        return this;
    }


    @Override
    public CriteriaBuilder where(CriteriaExpression<?, ?> restriction) {
        // Only a ChainExpression is accepted because getCriteria hands it straight to SqlQuery as
        // the where chain. Any other CriteriaExpression fails here with IllegalArgumentException,
        // and so does null, since instanceof is false for null.
        Preconditions.checkArgument(restriction instanceof ChainExpression, "restriction should be instance of ChainExpression");
        this.where = (ChainExpression<?>)restriction;
        return this;
    }

    @Deprecated
    // not supported, use ChainExpression
    @Override
    public CriteriaBuilder and(CriteriaExpression<?, ?> restriction) {
        // Restrictions are combined inside the ChainExpression itself, so this builder rejects
        // and/or instead of merging a second restriction.
        throw new UnsupportedOperationException("use ChainExpression.and");
    }

    @Deprecated
    // not supported, use ChainExpression
    @Override
    public CriteriaBuilder or(CriteriaExpression<?, ?> restriction) {
        throw new UnsupportedOperationException("use ChainExpression.or");
    }

    @Override
    public CriteriaBuilder setCacheable(boolean cacheable) {
        this.cachable = cacheable;
        return this;
    }

    public Criteria getCriteria() {
        // Each call creates a new SqlQuery from the fields as they stand at that moment. The two
        // null positions are always passed as null by this builder.
        return new SqlQuery(tenant, typeCode, null, where, null, select, groupBy, having, ttl, cachable);
    }

    @Override
    public CriteriaBuilder setTTL(long miliseconds) {
        this.ttl = miliseconds;
        return this;
    }


    @Override
    public <M extends ManagedObject> CriteriaBuilder join(Class<M> joinManagedClass, String alias) {
        return this;
    }

    @Override
    public <M extends ManagedObject, ATTRIBUTE> CriteriaBuilder on(AttributeType<M, ATTRIBUTE> attribute) {
        return this;
    }

    @Override
    public CriteriaBuilder on(String attribute) {
        return this;
    }

    @Override
    public CriteriaBuilder order(String attribute) {
        return this;
    }

    @Override
    public CriteriaBuilder order(String attribute, boolean ascending) {
        return this;
    }

    @Override
    public <MANAGED extends ManagedObject, ATTRIBUTE> CriteriaBuilder order(AttributeType<MANAGED, ATTRIBUTE> attribute) {
        return this;
    }

    @Override
    public <MANAGED extends ManagedObject, ATTRIBUTE> CriteriaBuilder order(AttributeType<MANAGED, ATTRIBUTE> attribute, boolean ascending) {
        return this;
    }

    @Override
    public CriteriaBuilder limit(int count) {
        return this;
    }
}
