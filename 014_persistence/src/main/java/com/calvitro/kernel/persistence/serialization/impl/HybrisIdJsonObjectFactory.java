/*
 * Turns a JSON-decoded map with typeCode and key entries into an import key, adding the current
 * tenant and this thread's incremental flag. Flexjson's deserializer calls instantiate for each
 * such value. setIncremental must run on the same thread first, or binding fails with
 * IllegalArgumentException.
 */
package com.calvitro.kernel.persistence.serialization.impl;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.persistence.importing.ImportKeyCreator;

import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import java.lang.reflect.Type;
import java.util.Map;

public class HybrisIdJsonObjectFactory extends AbstractIncrementalFactory implements ObjectFactory {

    private final TenantContextService tenantContextService;
    private final ImportKeyCreator keyCreator;

    public HybrisIdJsonObjectFactory(final TenantContextService tenantContextService, final ImportKeyCreator keyCreator) {
        this.tenantContextService = tenantContextService;
        this.keyCreator = keyCreator;
    }

    @SuppressWarnings({"rawTypes", "unchecked"})
    @Override
    public Object instantiate(final ObjectBinder context, final Object value, final Type targetType,
        final Class targetClass) {
        final Map<String, String> hybrisIdMap = (Map<String, String>) value;
        final String typeCode = hybrisIdMap.get("typeCode");
        final String key = hybrisIdMap.get("key");
        // The tenant and the flag are read on every call, so one factory instance can serve
        // different tenants and threads.
        return this.keyCreator.createKey(key, typeCode, tenantContextService.getCurrentTenant(), getIncremental());
    }
}
