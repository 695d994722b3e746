/*
 * Lets another thread wait until a task has started: run and call each release one semaphore
 * permit before running the task. assureRun waits up to the timeout for a permit and throws
 * TimeoutException if none arrives. It confirms that the task started, not that it finished.
 */
package com.calvitro.kernel.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutTaskRunner implements Callable<Void>, Runnable
{

	private final Runnable task;
	private final Semaphore semaphore = new Semaphore(0);

	public TimeoutTaskRunner(final Runnable task)
	{
		this.task = task;
	}

	@Override
	public Void call()
	{
		semaphore.release();
		task.run();
		return null;
	}

	@Override
	public void run()
	{
		semaphore.release();
		task.run();
	}

	public void assureRun(final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException
	{
		if (!semaphore.tryAcquire(timeout, unit))
		{
			throw new TimeoutException();
		}
	}
}
