package com.calvitro.kernel.api.query;

import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.ManagedObject;

import java.util.List;
import java.util.Map;

/**
 * Builder interface to create a UPDATE query to the underlying persistence layer.
 * 
 * 
 */
public interface UpdateQuery<T extends ManagedObject>
{
	/**
	 * Specifies the restrictions in the query using the given {@link CriteriaExpression}. Restrictions specified by
	 * previous invocation of this {@link #where} are overwritten.
	 * 
	 * @param criteria
	 * @return the updated query.
	 */
	UpdateQuery<T> where(CriteriaExpression criteria);

	/**
	 * Executes the query and returns the number of affected records.
	 * 
	 * @return the number of updated entities.
	 */
	int execute();

	
	<V> UpdateQuery<T> setValue(AttributeType<T, V> attribute, V value); 

	/**
	 * The generic bound ties setValue attributes and getSetClause keys to this same managed type.
	 */
	Class<T> getType();

	/**
	 * A list, though each where call replaces earlier restrictions rather than adding to them.
	 */
	List<CriteriaExpression> getWhere();

	<V> Map<AttributeType<T, V>, V> getSetClause();
}
