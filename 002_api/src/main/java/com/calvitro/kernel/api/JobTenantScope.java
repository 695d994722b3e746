package com.calvitro.kernel.api;

/**
 * If a job is registered through this service then the declared tenant scope will determine the tenant awareness of the distributed application invoking it.
 *
 */
public enum JobTenantScope {
    /**
     * Executes the job for the requested tenant as long as the distributed application has at least one worker context for that tenant.
     */
    SINGLE_TENANT,

    /**
     * Executes the job without a tenant context.
     */
    NO_TENANT,

    /**
     * Executes the job for all used tenants by the given distributed application and creates a tenant specific context for each run.
     */
    ALL_TENANT
}
