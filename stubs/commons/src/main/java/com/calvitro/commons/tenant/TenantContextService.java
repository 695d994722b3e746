/*
 * Stand-in for com.calvitro.commons.tenant.TenantContextService of the maker's commons library (not
 * available): the members the kernel calls, and the two settings kernel.defaultTenant and
 * kernel.singleTenantMode that configure it.
 */
package com.calvitro.commons.tenant;

/**
 * Holds the current tenant, bound to the calling thread.
 */
public class TenantContextService
{
	private static final ThreadLocal<String> CURRENT_TENANT = new ThreadLocal<String>();

	private String defaultTenant;
	private boolean singleTenantMode;

	/**
	 * The tenant bound to this thread. With none bound, the default tenant in single-tenant mode and
	 * null otherwise.
	 */
	public String getCurrentTenant()
	{
		final String tenant = CURRENT_TENANT.get();
		if (tenant == null && singleTenantMode)
		{
			return defaultTenant;
		}
		return tenant;
	}

	public boolean isCurrentTenantSet()
	{
		return getCurrentTenant() != null;
	}

	public boolean isSingleTenantMode()
	{
		return singleTenantMode;
	}

	/**
	 * Runs the template with its tenant bound to this thread and binds the previous tenant again
	 * afterwards. A checked exception of the template is rethrown wrapped in a RuntimeException.
	 */
	public <T> T executeWithTenant(final TenantContextTemplate<T> template)
	{
		final String previous = CURRENT_TENANT.get();
		CURRENT_TENANT.set(template.getTenant());
		try
		{
			return template.execute();
		}
		catch (final RuntimeException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			throw new RuntimeException("Execution in tenant " + template.getTenant() + " failed", e);
		}
		finally
		{
			if (previous == null)
			{
				CURRENT_TENANT.remove();
			}
			else
			{
				CURRENT_TENANT.set(previous);
			}
		}
	}

	public void setDefaultTenant(final String defaultTenant)
	{
		this.defaultTenant = defaultTenant;
	}

	public void setSingleTenantMode(final boolean singleTenantMode)
	{
		this.singleTenantMode = singleTenantMode;
	}
}
