/*
 * Saves a stream of imported entities through the persistence manager. Each payload map is
 * wrapped, with the current tenant and the entity's type code, into an entity record. The factory
 * turns that record into a managed object, which is marked DETACHED_CLEAN and passed to
 * createOrUpdate. The id that comes back is written into the payload. open takes the ignore-errors
 * flag from the import context, and flush uses it to decide whether a failed persistence-manager
 * flush propagates or is only traced.
 */
package com.calvitro.kernel.services.persistence.importing;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.importing.streaming.BatchProcessor;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;
import com.calvitro.kernel.services.persistence.ManagedObjectFactory;
import com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class PersistenceManagerStoringProcessor implements BatchProcessor<Map<String,Object>>, StreamingProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(PersistenceManagerStoringProcessor.class);
	private PersistenceManager pm;
	private ManagedObjectFactory managedObjectFactory;
	private TenantContextService tenantContextService;
	private boolean ignoreErrors;

	/**
	 * Works through the batch in iteration order and changes each payload in place. It returns the
	 * same iterable, so later stages see the ids assigned here.
	 */
	public Iterable<ImportEntity<Map<String, Object>>> process(Iterable<ImportEntity<Map<String, Object>>> input)
	{
		for (ImportEntity<Map<String, Object>> entity : input)
		{
			HybrisId id = process(entity);
			// Replaces any ID already in the payload with the one returned by createOrUpdate, so
			// an entity imported without an id leaves with one.
			entity.getPayload().put(ManagedObject.ID.name(), id);
		}
		return input;
	}

	@Override
	public Collection<ImportEntity<Map<String, Object>>> flush()
	{
		try
		{
			// Until open is called with a non-null context, ignoreErrors is false, so any failure
			// here is rethrown.
			this.pm.flush();
		}
		catch(Exception e)
		{
			if(!this.ignoreErrors)
			{
				throw e;
			}
			else if (LOG.isTraceEnabled())
			{
				// With ignoreErrors set, a failed flush is dropped silently unless trace logging
				// is on.
				LOG.trace(e.getMessage(),e);
			}
		}
		return null;
	}

	private HybrisId process(ImportEntity<Map<String, Object>> entity)
	{
		// The tenant is read from the tenant context at the moment each entity is processed. The
		// payload's ID entry is cast to HybrisId and is null when the payload has none.
		EntityRecord entityRecord = new EntityRecord(this.tenantContextService.getCurrentTenant(), entity.getTypeCode(), (HybrisId) entity.getPayload().get(ManagedObject.ID.name()), entity.getPayload());
		ManagedObject managedObject = managedObjectFactory.create(entityRecord);
		// Fixes the object's persistence state before createOrUpdate sees it, whatever state the
		// factory gave it.
		ManagedObjectUtil.getGenericManagedObject(managedObject).setCurrentPersistenceState(PersistenceState.DETACHED_CLEAN);
		return this.pm.createOrUpdate(managedObject).getId();
	}

	@Required
	public void setPm(PersistenceManager pm)
	{
		this.pm = pm;
	}

	@Required
	public void setManagedObjectFactory(ManagedObjectFactory managedObjectFactory)
	{
		this.managedObjectFactory = managedObjectFactory;
	}

	@Required
	public void setTenantContextService(TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	/**
	 * A null context leaves ignoreErrors at its current value.
	 */
	public void open(ImportContext importContext)
	{
		if (null != importContext)
		{
			this.ignoreErrors = importContext.isIgnoreErrors();
		}
	}

	public void close(Throwable error)
	{
		// NOP
	}
}
