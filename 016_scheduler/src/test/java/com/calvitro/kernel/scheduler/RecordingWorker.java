/*
 * Test job worker that appends one entry per execution to a shared queue, so a test can block on
 * RUNS until a scheduled run has happened.
 */
package com.calvitro.kernel.scheduler;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.JobWorkerBean;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test worker: records "tenant:params" of every run, the tenant being the one bound while it runs.
 */
public class RecordingWorker implements JobWorkerBean
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so entries from any instance reach the one queue the tests poll; the queue is
	 * unbounded, so add never blocks the job thread.
	 */
	static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();

	/**
	 * Not serialised with the worker; it must be set before execute runs.
	 */
	private transient TenantContextService tenantContextService;
	private String beanName;

	@Override
	public void execute(final Serializable params)
	{
		RUNS.add(tenantContextService.getCurrentTenant() + ":" + params);
	}

	@Override
	public void setBeanName(final String name)
	{
		beanName = name;
	}

	@Override
	public String getBeanName()
	{
		return beanName;
	}

	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}
}
