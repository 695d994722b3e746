/*
 * Builds an update against one managed type from chained calls: one where restriction plus an
 * ordered set of attribute-to-value assignments. execute then hands this whole object to the
 * persistence service and returns that service's int result.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.persistence.PersistenceService;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl<T extends ManagedObject> implements UpdateQuery<T>
{
	private final Class<T> type;
	private final PersistenceService persistenceService;
	private final LinkedList<CriteriaExpression> where;
	private final Map setClause;


	public UpdateQueryImpl(final Class<T> clazz, final PersistenceService persistenceService)
	{
		this.type = clazz;
		this.persistenceService = persistenceService;
		this.where = new LinkedList();
		// A LinkedHashMap keeps assignments in the order attributes were first set; setting the
		// same attribute again replaces its value but keeps its first position.
		this.setClause = new LinkedHashMap();
	}

	public UpdateQuery<T> where(final CriteriaExpression restriction)
	{
		// Each call replaces the earlier restriction, so the list holds at most one expression;
		// calling where twice keeps only the second.
		this.where.clear();
		this.where.add(restriction);
		return this;
	}

	public int execute()
	{
		// Passes this object itself, so only the where and set calls made before execute take
		// part.
		return this.persistenceService.updateByCriteria(this);
	}

	public <V> UpdateQuery<T> setValue(final AttributeType<T, V> attributeType, final V value)
	{
		this.setClause.put(attributeType, value);
		return this;
	}


	@Override
	public Class<T> getType()
	{
		return this.type;
	}

	public List<CriteriaExpression> getWhere()
	{
		return this.where;
	}

	public Map<AttributeType<T, Object>, Object> getSetClause()
	{
		return this.setClause;
	}
}
