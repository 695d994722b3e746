/*
 * Holds job details as plain bean properties so a job can be declared in Spring configuration. The
 * container calls setBeanName, which fixes the job name, and property setters fill in tenant,
 * scope, parameters, cron expression and the startup flag. setApplicationContext is left to
 * concrete subclasses.
 */
package com.calvitro.kernel.api;

import java.io.Serializable;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContextAware;

/**
 * Helper class for specifying job details in Spring configuration.
 * <p/>
 * The job name is taken from the bean name.
 */
public abstract class AbstractJobDetailsBean implements JobDetails, ApplicationContextAware, BeanNameAware
{
	private String tenant;
	private String jobName;
	/**
	 * Defaults to single-tenant scope, and nothing here checks it against the tenant, so a bean
	 * that sets neither reports SINGLE_TENANT with a null tenant.
	 */
	private JobTenantScope scope = JobTenantScope.SINGLE_TENANT;
	private Serializable jobParams;
	private String cronExpression;
	private boolean registerOnStartup = true;

	@Override
	public void setBeanName(final String name)
	{
		jobName = name;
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

	public void setTenant(final String tenant)
	{
		this.tenant = tenant;
	}

	public void setJobParams(final Serializable jobParams)
	{
		this.jobParams = jobParams;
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

	public void setScope(final JobTenantScope scope)
	{
		this.scope = scope;
	}
}
