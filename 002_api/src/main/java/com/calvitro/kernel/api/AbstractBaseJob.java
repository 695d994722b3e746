package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * Base for jobs that carry their own details. The first constructor always stores a non-null
 * tenant with SINGLE_TENANT scope. The second always leaves the tenant null.
 */
public abstract class AbstractBaseJob implements JobDetails, Serializable
{
	private static final long serialVersionUID = 1453056901210764603L;

	private final String jobName;
	private final String tenant;
	private final JobTenantScope scope;
	private final Serializable jobParams;
	/**
	 * Defaults to true. The cron expression stays null until it is set.
	 */
	private boolean registerOnStartup = true;
	private String cronExpression;

	/**
	 * Constructor for SINGLE tenant jobs
	 *
	 * @param jobName   job identifier
	 * @param tenant    execution tenant. Cannot be null
	 * @param jobParams job specific parameters
	 */
	public AbstractBaseJob(final String jobName, final String tenant, final Serializable jobParams)
	{
		if (tenant == null)
		{
			throw new IllegalArgumentException("Tenant should be not null");
		}
		this.jobName = jobName;
		this.tenant = tenant;
		this.scope = JobTenantScope.SINGLE_TENANT;
		this.jobParams = jobParams;
	}

	/**
	 * Constructor for non SINGLE tenant jobs
	 *
	 * @param jobName   job identifier
	 * @param scope     tenant scope, must not be SINGLE_TENANT
	 * @param jobParams job specific parameters
	 */
	public AbstractBaseJob(final String jobName, final JobTenantScope scope, final Serializable jobParams)
	{
		if (scope == JobTenantScope.SINGLE_TENANT)
		{
			// Throws without a message. A null scope is not rejected and is stored as given.
			throw new IllegalArgumentException();
		}
		this.jobName = jobName;
		this.tenant = null;
		this.scope = scope;
		this.jobParams = jobParams;
	}

	public String getJobName()
	{
		return this.jobName;
	}

	public String getTenant()
	{
		return tenant;
	}

	public Serializable getJobParams()
	{
		return jobParams;
	}

	public String getCronExpression()
	{
		return cronExpression;
	}

	public void setCronExpression(final String cronExpression)
	{
		this.cronExpression = cronExpression;
	}

	public boolean isRegisterOnStartup()
	{
		return registerOnStartup;
	}

	public void setRegisterOnStartup(final boolean registerOnStartup)
	{
		this.registerOnStartup = registerOnStartup;
	}

	@Override
	public JobTenantScope getScope()
	{
		return scope;
	}
}
