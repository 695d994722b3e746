/*
 * Query builder whose chained calls return CriteriaQuery itself and which also produces results.
 */
package com.calvitro.kernel.api;

public interface CriteriaQuery<T> extends CriteriaQueryResult<T>, CriteriaQueryBase<CriteriaQuery<T>>
{
	String getTypeCode();
}
