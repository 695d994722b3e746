/*
 * Stand-in for com.calvitro.commons.tenant.TenantContextTemplate of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.tenant;

/**
 * Work to run in a given tenant through {@link TenantContextService#executeWithTenant(TenantContextTemplate)}.
 */
public abstract class TenantContextTemplate<T>
{
	private final String tenant;

	public TenantContextTemplate(final String tenant)
	{
		this.tenant = tenant;
	}

	public abstract T execute() throws Exception;

	public String getTenant()
	{
		return tenant;
	}
}
