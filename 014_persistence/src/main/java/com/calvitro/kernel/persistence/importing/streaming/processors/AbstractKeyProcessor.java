package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.importing.KeyMappingService;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.SingleProcessor;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Abstract class with some common methods for processors related to keys
 */
public abstract class AbstractKeyProcessor implements SingleProcessor<Map<String, Object>>, StreamingProcessor
{

	private ImportContext importContext;

	private KeyMappingService keyMappingService;

	private TypeSystem typeSystem;

	private TenantContextService tenantContextService;

	private PersistenceConfiguration persistenceConfiguration;

	@Override
	public void open(final ImportContext importContext)
	{
		// The context must be stored before checkConfig runs, because checkConfig reads
		// isIncremental and getSessionId through it.
		this.importContext = importContext;
		checkConfig();
	}

	/**
	 * Checks if all required by processor fields are set.
	 */
	protected void checkConfig()
	{
		Preconditions.checkNotNull(importContext, "importContext cannot be null");
		Preconditions.checkState(persistenceConfiguration != null, "Cannot perform import, persistenceConfiguration is not available");
		Preconditions.checkState(typeSystem != null, "Cannot perform import, typeSystem is not available");
		Preconditions.checkState(tenantContextService != null, "Cannot perform import, tenantContextService is not available");
		// The key mapping service and a session id are required only for incremental imports. A
		// non-incremental import passes without them.
		if (isIncremental())
		{
			Preconditions.checkState(keyMappingService != null, "Cannot perform incremental import, keyMappingService is not available");
			Preconditions.checkState(StringUtils.hasText(getSessionId()), "Cannot perform incremental import, sessionId is not available");
		}
	}


	@Override
	public void close(final Throwable error)
	{
		// DO nothing
	}

	/**
	 * Returns the id already mapped for this source id in its own tenant and the current session.
	 * If there is none, it generates a new key for the same type code and records the mapping.
	 * This gives every reference to one source id the same new id within a session. It needs
	 * keyMappingService, which is checked only for incremental imports.
	 */
	protected HybrisId mapHybrisId(final HybrisId hybrisId)
	{
		// find mapping for old id
		HybrisId mappedId = keyMappingService.getKeyMapping(hybrisId.toString(), hybrisId.getTenant(), getSessionId());
		if (mappedId == null)
		{
			// generate new id based on type
			final HybrisId generatedId = generateHybrisId(hybrisId.getTypeCode());
			// add mapping between old id and newly generated one
			mappedId = addKeyMapping(hybrisId, generatedId);
		}
		// This is the value returned by the mapping service, not necessarily the locally generated
		// id.
		return mappedId;
	}

	/**
	 * Creates new primary key based on given type code.
	 *
	 * @param typeCode
	 * 		type for which the key should be generated
	 * @return generated <code>HybrisId</code>
	 */
	protected HybrisId generateHybrisId(final String typeCode)
	{
		// The key is generated in the current tenant, not in the tenant of any source id.
		return getEngineForTypeCode(typeCode).generateKey(typeCode, getCurrentTenant());
	}

	/**
	 * Adds new mapping between old id and newly generated one.
	 *
	 * @param oldId
	 * 		old <code>HybrisId</code>
	 * @param generated
	 * 		newly generated <code>HybrisId</code>
	 * @return <code>HybrisId</code> returned by the key mapping service
	 */
	protected HybrisId addKeyMapping(final HybrisId oldId, final HybrisId generated)
	{
		return keyMappingService.addKeyMapping(oldId.toString(), generated, getSessionId());
	}

	/**
	 * Checks if type with given code has a natural primary key.
	 *
	 * @param typeCode
	 * 		type code
	 * @return true if type has a natural primary key, false otherwise
	 */
	protected boolean hasNaturalPrimaryKey(final String typeCode)
	{
		// An empty natural key list means the type uses generated surrogate keys.
		return !typeSystem.getManagedObjectType(typeCode).getNaturalPrimaryKey().isEmpty();
	}

	/**
	 * Returns default persistence engine for type of given type code
	 *
	 * @param typeCode
	 * 		type code
	 * @return persistence engine corresponding to given type of type code
	 * @throws IllegalArgumentException
	 * 		if there is no persistence engine for given type code
	 */
	protected PersistenceEngine getEngineForTypeCode(final String typeCode)
	{
		final PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode(typeCode);
		// A missing engine becomes an IllegalArgumentException, so KeyGeneratingProcessor drops
		// the record instead of failing when errors are ignored.
		if (engine == null)
		{
			throw new IllegalArgumentException("No persistence engine for type code " + typeCode);
		}
		return engine;
	}

	protected boolean isIncremental()
	{
		return importContext.isIncremental();
	}

	protected boolean isIgnoreErrors()
	{
		return importContext.isIgnoreErrors();
	}

	protected String getSessionId()
	{
		return importContext.getSessionId();
	}

	protected String getCurrentTenant()
	{
		return tenantContextService.getCurrentTenant();
	}

	public void setKeyMappingService(final KeyMappingService keyMappingService)
	{
		this.keyMappingService = keyMappingService;
	}

	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	public void setPersistenceConfiguration(final PersistenceConfiguration persistenceConfiguration)
	{
		this.persistenceConfiguration = persistenceConfiguration;
	}

	protected KeyMappingService getKeyMappingService()
	{
		return keyMappingService;
	}

	protected TypeSystem getTypeSystem()
	{
		return typeSystem;
	}

}
