/*
 * Specializes SqlQueryConverter so that the attributes considered for dot joins are the left
 * values of the where and having chains, with the where entries coming before the having entries.
 */
package com.calvitro.kernel.engine.jdbc.criteria;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.utils.KernelUtils;

import javax.annotation.Nullable;

public class QueryEngineConverter extends SqlQueryConverter{

    public QueryEngineConverter(DeploymentService deploymentService, TypeSystem typeSystem, String delimiter) {
        super(deploymentService,typeSystem,delimiter);
    }

    @Override
    protected Iterable<QueryAttribute> dotJoinAttributes(SqlQuery criteria) {
        // Every element of both chains contributes its left value, whether or not the attribute
        // name has a dot. The result is a lazy Guava view that reads the criteria's chains again
        // each time it is iterated.
        return Iterables.transform(Iterables.concat(KernelUtils.null2Empty(criteria.getWhere()), KernelUtils.null2Empty(criteria.getHaving())),
            new Function<ChainExpression<? extends QueryAttribute>, QueryAttribute>() {
                @Nullable
                @Override
                public QueryAttribute apply(@Nullable ChainExpression<? extends QueryAttribute> chainExpression) {
                    return chainExpression.getLeftValue();
                }
            });
    }
}
