/*
 * Builds an id from a document's `typeCode` and `_id` under the current tenant; both fields must
 * be present, since `toString` is called on each.
 */
package com.calvitro.kernel.engine.mongo.converter;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.mongodb.DBObject;

import org.springframework.core.convert.converter.Converter;

public class DBObject2HybrisIdConverter implements Converter<DBObject, HybrisId>
{
	private final TenantContextService tenantContextService;

	public DBObject2HybrisIdConverter(final TenantContextService tcs)
	{
		this.tenantContextService = tcs;
	}

	@Override
	public HybrisId convert(final DBObject source)
	{
		return new HybrisId(tenantContextService.getCurrentTenant(), source.get("typeCode").toString(), source.get("_id")
				.toString());
	}
}
