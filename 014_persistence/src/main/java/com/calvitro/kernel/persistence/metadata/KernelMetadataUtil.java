package com.calvitro.kernel.persistence.metadata;

import com.calvitro.commons.tenant.TenantContextService;

/**
 * Helpers for the kernel's own metadata records (schema versions, initialized tenants, job data).
 */
public final class KernelMetadataUtil {

    /**
     * The tenant the kernel metadata is kept in when a multi-tenant system runs; the same name the
     * initialization service gives the default tenant.
     */
    private static final String METADATA_TENANT = "yMetaData";

    private KernelMetadataUtil() {
    }

    /**
     * The tenant holding the kernel metadata: the current tenant in single-tenant mode, otherwise
     * {@value #METADATA_TENANT}.
     */
    public static String getMetadataTenant(final TenantContextService tenantContextService) {
        return tenantContextService.isSingleTenantMode() ? tenantContextService.getCurrentTenant() : METADATA_TENANT;
    }
}
