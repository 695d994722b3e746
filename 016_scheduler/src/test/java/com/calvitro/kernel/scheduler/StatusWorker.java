package com.calvitro.kernel.scheduler;

import com.calvitro.kernel.api.JobContext;
import com.calvitro.kernel.api.StatefulJobWorkerBean;

import java.io.Serializable;

/**
 * Test worker: sets the job's status to "done " + params, or "paused " + params while its job reads as paused.
 */
public class StatusWorker implements StatefulJobWorkerBean
{
	private static final long serialVersionUID = 1L;

	private String beanName;

	@Override
	public void execute(final Serializable arg, final JobContext context)
	{
		context.setStatus((context.isPaused() ? "paused " : "done ") + arg);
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
}
