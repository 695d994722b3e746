package com.calvitro.kernel.services.migration;

import com.calvitro.kernel.api.MigrateDataCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test migration callback: records the thread it runs in and holds the migration until released.
 */
public class BlockingMigrateDataCallback implements MigrateDataCallback
{
	final CountDownLatch started = new CountDownLatch(1);
	final CountDownLatch release = new CountDownLatch(1);
	volatile String thread;

	@Override
	public void migrateData()
	{
		thread = Thread.currentThread().getName();
		started.countDown();
		try
		{
			release.await(30, TimeUnit.SECONDS);
		}
		catch (final InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
