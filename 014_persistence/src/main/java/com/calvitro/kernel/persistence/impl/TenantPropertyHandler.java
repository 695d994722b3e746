/*
 * Stores per-tenant key/value properties as YTenantProperty records through a PersistenceEngine
 * supplied on each call. Every operation runs inside tenantContextService.executeWithTenant for
 * the given tenant. When ignoreTenant is set, writes and deletes return immediately and reads
 * return an empty immutable map. Setting a property deletes any existing record for the key before
 * creating the new one, so this path keeps one record per key. The single-key lookup fails if that
 * rule is broken.
 */
package com.calvitro.kernel.persistence.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.TenantProperties;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.persistence.metadata.YTenantProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

public class TenantPropertyHandler implements TenantProperties
{
	private TenantContextService tenantContextService;

	/**
	 * When true, all public operations become no-ops and the engine is never touched.
	 */
	private boolean ignoreTenant;

	@Override
	public void setTenantProperty(final PersistenceEngine engine, final String tenant, final String key, final String value)
	{
		if (ignoreTenant)
		{
			// do nothing
			return;
		}
		tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
		{
			@Override
			public Void execute() throws Exception
			{
				// Deleting first prevents a second record for the same key, which would make
				// findPropertyRecord throw later. This call enters the tenant context again for
				// the same tenant.
				removeTenantProperty(engine, tenant, key);
				engine.create(createPropertyRecord(tenant, key, value));
				return null;
			}
		});
	}

	private EntityRecord createPropertyRecord(final String tenant, final String key, final String value)
	{
		final Map<String, Object> valMap = new HashMap<>();
		// Both values are stored under the enum constant names used as attribute names, which the
		// finders below filter and read by.
		valMap.put(YTenantProperty.KEY.name(), key);
		valMap.put(YTenantProperty.VALUE.name(), value);

		return new EntityRecord(tenant, "YTenantProperty", valMap);
	}

	private EntityRecord findPropertyRecord(final PersistenceEngine engine, final String tenant, final String key)
	{
		final HashSet<String> attributes = Sets.newHashSet(YTenantProperty.KEY.name(), YTenantProperty.VALUE.name());
		// The criteria are bound to the explicit tenant argument rather than the current tenant.
		final CriteriaQueryBuilder cqb = new CriteriaQueryBuilder("YTenantProperty", tenant, false);
		cqb.where(RawRestrictions.eq(YTenantProperty.KEY.name(), key));
		List<EntityRecord> result = engine.search(cqb.getCriteria(), attributes, null, null);
		if (result.isEmpty())
		{
			return null;
		}
		else
		{
			// Zero matches gives null. Two or more matches are treated as corruption and raise
			// IllegalStateException instead of picking one.
			if (result.size() > 1)
			{
				throw new IllegalStateException("More than one record found for property " + key);
			}
			return result.get(0);
		}
	}

	private List<EntityRecord> findAllPropertyRecords(final PersistenceEngine engine, final String tenant)
	{
		final HashSet<String> attributes = Sets.newHashSet(YTenantProperty.KEY.name(), YTenantProperty.VALUE.name());
		final CriteriaQueryBuilder cqb = new CriteriaQueryBuilder("YTenantProperty", tenant, false);
		// Applies no restriction, so every property record of the tenant is returned.
		return engine.search(cqb.getCriteria(), attributes, null, null);
	}

	@Override
	public Map<String, String> getTenantProperties(final PersistenceEngine engine, final String tenant)
	{
		if (ignoreTenant)
		{
			return ImmutableMap.of();
		}
		return tenantContextService.executeWithTenant(new TenantContextTemplate<Map<String, String>>(tenant)
		{
			@Override
			public Map<String, String> execute() throws Exception
			{
				final Map<String, String> result = new HashMap<>();
				for (final EntityRecord record : findAllPropertyRecords(engine, tenant))
				{
					// If duplicate keys exist, the record iterated last wins. Values are cast to
					// String, so a non-string value would fail here.
					result.put(((String) record.getValuesMap().get(YTenantProperty.KEY.name())),
							(String) record.getValuesMap().get(YTenantProperty.VALUE.name()));
				}
				return result;
			}
		});
	}

	@Override
	public void clearTenantProperties(final PersistenceEngine engine, final String tenant)
	{
		if (ignoreTenant)
		{
			// do nothing
			return;
		}
		tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
		{
			@Override
			public Void execute() throws Exception
			{
				for (final EntityRecord record : findAllPropertyRecords(engine, tenant))
				{
					// Deletes one record at a time by id. An empty tenant simply performs no
					// deletes.
					engine.delete(record.getHybrisId());
				}
				return null;
			}
		});
	}

	@Override
	public void removeTenantProperty(final PersistenceEngine engine, final String tenant, final String key)
	{
		if (ignoreTenant)
		{
			// do nothing
			return;
		}
		tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant)
		{
			@Override
			public Void execute() throws Exception
			{
				final EntityRecord record = findPropertyRecord(engine, tenant, key);
				// A missing key is not an error and leaves the store unchanged.
				if (record != null)
				{
					engine.delete(record.getHybrisId());
				}
				return null;
			}
		});
	}

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	@Required
	public void setIgnoreTenant(final boolean ignoreTenant)
	{
		this.ignoreTenant = ignoreTenant;
	}
}
