/*
 * Fluent builder contract: every method except getCriteria returns T, the implementing type, so
 * calls can be chained. getCriteria returns the resulting Criteria.
 */
package com.calvitro.kernel.api;

/**
 * Base interface for type specific CriteriaQuery implementations.
 *
 * @param <T> Actual type specific implementation.
 */
public interface CriteriaQueryBase<T>
{
	T where(CriteriaExpression<?, ?> exp);

	T and(CriteriaExpression<?, ?> exp);

	T or(CriteriaExpression<?, ?> exp);

	T setCacheable(boolean cacheable);

	Criteria getCriteria();

	T setTTL(long ttl);

	<M extends ManagedObject> T join(Class<M> type, String alias);

	<M extends ManagedObject, ATTRIBUTE> T on(AttributeType<M, ATTRIBUTE> left);

	T on(String left);

	T order(String path);

	T order(String path, boolean asc);

	<MANAGED extends ManagedObject, ATTRIBUTE> T order(AttributeType<MANAGED, ATTRIBUTE> attribute);

	<MANAGED extends ManagedObject, ATTRIBUTE> T order(AttributeType<MANAGED, ATTRIBUTE> attribute, boolean asc);

	T limit(int limit);
}
