/*
 * Stand-in for com.calvitro.commons.tenant.TenantSecurityException of the maker's commons library (not
 * available).
 */
package com.calvitro.commons.tenant;

/**
 * Thrown when the current tenant reaches for data of another tenant; the requested tenant may be
 * null.
 */
public class TenantSecurityException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public TenantSecurityException(final String currentTenant, final String requestedTenant)
	{
		super("Tenant " + currentTenant + " may not access data of tenant " + requestedTenant);
	}
}
