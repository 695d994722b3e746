package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.persistence.criteria.InvalidCriteriaException;
import com.calvitro.kernel.persistence.criteria.Query;
import com.calvitro.kernel.persistence.criteria.QueryProperties;

import java.util.List;
import java.util.Set;

/**
 * Offers three read styles. search returns one page as a List. iterate hands each record to a
 * callback and returns nothing. query returns an Iterable. getCount takes only criteria, so no
 * type or property code restriction can be passed to it.
 */
public interface Searchable
{
	/**
	 * Search the entity tables by given Criteria.
	 * 
	 * @param criteria
	 * @param typeCodes
	 * @param propertyCodes
	 * @param pageable
	 * @return matching entity records
	 * @throws InvalidCriteriaException
	 *            in case criteria does not specify property that is part of criteria
	 */
	List<EntityRecord> search(Criteria criteria, Set<String> typeCodes, Set<String> propertyCodes, Pageable pageable)
			throws InvalidCriteriaException;

	/**
	 * Iterate the entity tables by the given Criteria, including searching for sub entities using criteria referencing
	 * parent entity. Handles the record via the {@link EntityRecordCallback} provided.
	 * 
	 * @param criteria
	 * @param typeCodes
	 * @param propertyCodes
	 * @param entityRecordCallback
	 */
	void iterate(Criteria criteria, Set<String> typeCodes, Set<String> propertyCodes, EntityRecordCallback entityRecordCallback);

	/**
	 * Counts the entity records matching the given Criteria.
	 * 
	 * @param criteria
	 * @return number of matching entity records
	 */
	long getCount(Criteria criteria);

	/**
	 * Search the entity tables by given Query.
	 * 
	 * @param query
	 *           conditions encapsulation.
	 * @param queryProperties
	 *           settings describing which fields should be included.
	 * @return matching entity records
	 */
	Iterable<EntityRecord> query(Query query, QueryProperties queryProperties);
}
