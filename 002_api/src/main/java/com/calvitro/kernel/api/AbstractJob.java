package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * The job is its own worker: getWorker returns this instance, so details and work logic are one
 * serializable object.
 */
public abstract class AbstractJob extends AbstractBaseJob implements JobWorker
{
	private static final long serialVersionUID = 4151503568153679839L;

	/**
	 * Default constructor for SINGLE tenant AbstractJob classes.
	 *
	 * @param jobName   job identifier
	 * @param tenant    execution tenant. Cannot be null
	 * @param jobParams job specific parameters
	 */
	public AbstractJob(final String jobName, final String tenant, final Serializable jobParams)
	{
		// Throws IllegalArgumentException when tenant is null.
		super(jobName, tenant, jobParams);
	}

	/**
	 * Default constructor for non SINGLE tenant AbstractJob classes.
	 *
	 * @param jobName   job identifier
	 * @param scope     tenant scope, must not be SINGLE_TENANT
	 * @param jobParams job specific parameters
	 */
	public AbstractJob(final String jobName, final JobTenantScope scope, final Serializable jobParams)
	{
		super(jobName, scope, jobParams);
	}

	@Override
	public JobWorker getWorker()
	{
		return this;
	}
}
