/*
 * Base for stateful jobs: it reuses the tenant and scope checks of AbstractBaseJob's constructors
 * and returns itself as its StatefulJobWorker, so the job description and its worker are one
 * object.
 */
package com.calvitro.kernel.api;

import java.io.Serializable;

public abstract class AbstractStatefulJob extends AbstractBaseJob implements StatefulJobWorker
{
	private static final long serialVersionUID = 1708500360807009307L;

	public AbstractStatefulJob(final String jobName, final String tenant, final Serializable jobParams)
	{
		super(jobName, tenant, jobParams);
	}

	public AbstractStatefulJob(final String jobName, final JobTenantScope scope, final Serializable jobParams)
	{
		super(jobName, scope, jobParams);
	}

	@Override
	public StatefulJobWorker getWorker()
	{
		return this;
	}
}
