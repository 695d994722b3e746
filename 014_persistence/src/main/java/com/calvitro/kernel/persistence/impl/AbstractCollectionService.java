/*
 * Base for services that turn collection values into id lists and write attribute changes through
 * the persistence service. convertToIdList maps each element to a HybrisId via convert, and the
 * update overloads build an EntityRecord from an id and a change map, skipping the write when the
 * map is empty. The persistence service, type system and tenant context service are injected
 * through the required setters and must be set before any of these methods run.
 */
package com.calvitro.kernel.persistence.impl;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

public abstract class AbstractCollectionService
{
	private PersistenceService persistenceService;
	private TypeSystem typeSystem;
	private TenantContextService tenantContext;

	@SuppressWarnings("unchecked")
	protected <T> T convertToIdList(final Object collection)
	{
		// Null input passes through as null rather than as an empty list.
		if (collection == null)
		{
			return null;
		}
		else if (collection instanceof Collection)
		{
			Collection<HybrisId> result = new ArrayList<>();
			for (Object element : (Collection<?>) collection)
			{
				HybrisId converted = convert(element);
				// Drops a ManagedObject whose id is null; a null element is rejected by convert
				// instead.
				if (converted != null)
				{
					result.add(converted);
				}
			}
			// Unchecked cast: the caller's T must accept a Collection of HybrisId, or a
			// ClassCastException surfaces at the call site.
			return (T) result;
		}
		else
		{
			throw new IllegalArgumentException("Collection expected but was " + collection);
		}
	}

	protected HybrisId convert(final Object element)
	{
		if (element instanceof HybrisId)
		{
			return (HybrisId) element;
		}
		else if (element instanceof ManagedObject)
		{
			return ((ManagedObject) element).getId();
		}
		else
		{
			throw new IllegalArgumentException("Unsupported element type " + element);
		}
	}


	protected void update(EntityRecord record)
	{
		if (record != null)
		{
			persistenceService.update(record);
		}
	}

	protected void update(final HybrisId id, final Map<String, Object> changes)
	{
		final EntityRecord record = createEntityRecord(id, changes);
		update(record);
	}

	protected EntityRecord createEntityRecord(HybrisId id, final Map<String, Object> changes)
	{
		// An empty change map yields null, which update treats as nothing to write.
		if (!changes.isEmpty())
		{
			return new EntityRecord(id.getTenant(), id.getTypeCode(), id, changes);
		}
		return null;
	}

	@Required
	public void setTypeSystem(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	@Required
	public void setPersistenceService(PersistenceService persistenceService)
	{
		this.persistenceService = persistenceService;
	}


	protected PersistenceService getPersistenceService()
	{
		return persistenceService;
	}


	protected TypeSystem getTypeSystem()
	{
		return typeSystem;
	}

	@Required
	public void setTenantContextService(TenantContextService tenantContextService)
	{
		this.tenantContext = tenantContextService;
	}

	/**
	 * @return the tenantContext
	 */
	protected TenantContextService getTenantContextService()
	{
		return tenantContext;
	}

}
