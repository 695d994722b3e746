package com.calvitro.kernel.persistence.importing;

import com.calvitro.kernel.api.HybrisId;

/**
 * A service to map between external and internal ids.
 * All mapped keys belong to import session.
 */
public interface KeyMappingService
{
	/**
	 * Retrieve hybris Id for external Id.
	 *
	 * @param externalId id from external system
	 * @param tenant     the tenant of the mapping
	 * @param sessionId  a session identifier
	 * @return hybris internal Id for this external Id
	 */
	HybrisId getKeyMapping(String externalId, String tenant, String sessionId);

	/**
	 * Bind an externalId to corresponding internal hybris id.
	 *
	 * @param externalId       an id from external system
	 * @param internalHybrisId an id generated internaly, whose tenant is the tenant of the mapping
	 * @param sessionId        a session identifier
	 * @return the internal hybris id the external id is mapped to
	 */
	HybrisId addKeyMapping(String externalId, HybrisId internalHybrisId, String sessionId);

	/**
	 *
	 * Clear all key mappings for the specific tenant and session.
	 *
	 * @param tenant    the tenant of the mappings
	 * @param sessionId a session identifier
	 */
	void clearKeyMappings(String tenant, String sessionId);
}
