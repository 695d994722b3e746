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
	 * @param sessionId  a session identifier
	 * @param typeCode   an entity's type
	 * @param externalId id from external system
	 * @return hybris internal Id for this external Id
	 */
	HybrisId getKeyMapping(String sessionId, String typeCode, String externalId);

	/**
	 * Bind an externalId to corresponding internal hybris id.
	 *
	 * @param sessionId        a session identifier
	 * @param internalHybrisId an id generated internaly
	 * @param externalId       an id from external system
	 * @return given internal hybris id
	 */
	HybrisId addKeyMapping(String sessionId, HybrisId internalHybrisId, String externalId);

	/**
	 *
	 * Clear all key mappings for the specific session and type code.
	 *
	 * @param sessionId a session identifier
	 * @param typeCode type code
	 */
	void clearKeyMappings(String sessionId, String typeCode);
}
