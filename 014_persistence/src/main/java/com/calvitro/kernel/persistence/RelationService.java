package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Reads, updates and removes relation attributes per relation code, with each attribute given as a
 * String key mapped to a collection of ids.
 */
public interface RelationService
{

	/**
	 * @param relationCode
	 */
	public void removeRelationAttributes(HybrisId relationCode);

	/**
	 * @param relationCode
	 * @param append
	 */
	public void updateRelationAttributes(HybrisId relationCode, Map<String, Collection<HybrisId>> append);

	/**
	 * @param relationCode
	 * @param append
	 * @return the entity record
	 */
	public EntityRecord getRelationAttributesForUpdate(HybrisId relationCode, Map<String, Collection<HybrisId>> append);

	/**
	 * @param relationCode
	 * @param codes
	 * @return the maps
	 */
	public Map<String, Collection<HybrisId>> getRelationAttributes(HybrisId relationCode, Set<String> codes);
}
