/*
 * Declares setters for collaborators that the persistence manager implementation needs but that
 * the public PersistenceManager API does not expose: tracking definitions, the transitive
 * attribute resolver, the lazy-load strategy and the persistence service.
 */
package com.calvitro.kernel.services.persistence.impl;

import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.services.persistence.LazyLoadStrategy;
import com.calvitro.kernel.services.tracking.TrackingDefinitionRegistry;

/**
 * Use for special methods not defined in api.PersistenceManager interface
 *
 */
public interface PersistenceManagerProxy
{
	void setTrackingDefinitionRegistry(TrackingDefinitionRegistry trackingDefinitionRegistry);

	void setTransitiveAttributeResolver(TransitiveAttributeResolver transitiveAttributeResolver);

	LazyLoadStrategy getLazyLoadStrategy();

	void setLazyLoadStrategy(LazyLoadStrategy ll);

	void setPersistenceService(PersistenceService persistenceService);
}
