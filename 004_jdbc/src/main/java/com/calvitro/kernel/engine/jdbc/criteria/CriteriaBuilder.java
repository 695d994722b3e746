package com.calvitro.kernel.engine.jdbc.criteria;

import com.calvitro.kernel.api.CriteriaQueryBase;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;

/**
 * builder to construct a sql query condition for jdbc.
 */
public interface CriteriaBuilder extends CriteriaQueryBase<CriteriaBuilder> {


    /**
     * define select aggregate attributes
     * @param select  aggregate attributes for select clause
     * @return criteria builder
     */
    CriteriaBuilder select(Iterable<AggregateAttribute> select);

    /**
     * define groupby clause attributes
     * @param groupBy attributes for group by clause
     * @return criteria builder
     */
    CriteriaBuilder groupBy(Iterable<QueryAttribute> groupBy);

    /**
     * define having condition using aggregate attributes
     * @param having condition for having clause
     * @return criteria builder
     */
    CriteriaBuilder having(ChainExpression<AggregateAttribute> having);
}
