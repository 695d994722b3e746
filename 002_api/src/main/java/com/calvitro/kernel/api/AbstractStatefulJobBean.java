package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * Adds StatefulJobWorkerBean to AbstractStatefulJob. The constructors only forward, so
 * AbstractBaseJob's tenant and scope rules apply unchanged.
 */
public abstract class AbstractStatefulJobBean extends AbstractStatefulJob implements StatefulJobWorkerBean
{
	private static final long serialVersionUID = -9184248949557427539L;

	/**
	 * Default constructor for SINGLE tenant AbstractStatefulJobBean classes.
	 *
	 * @param jobName   job identifier
	 * @param tenant    execution tenant. Cannot be null
	 * @param jobParams job specific parameters
	 */
	public AbstractStatefulJobBean(final String jobName, final String tenant, final Serializable jobParams)
	{
		super(jobName, tenant, jobParams);
	}

	/**
	 * Default constructor for non SINGLE tenant AbstractStatefulJobBean classes.
	 *
	 * @param jobName     job identifier
	 * @param tenantScope tenant scope, must not be SINGLE_TENANT
	 * @param jobParams   job specific parameters
	 */
	public AbstractStatefulJobBean(final String jobName, final JobTenantScope tenantScope, final Serializable jobParams)
	{
		// Passing SINGLE_TENANT throws IllegalArgumentException.
		super(jobName, tenantScope, jobParams);
	}
}
