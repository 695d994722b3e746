package com.calvitro.kernel.services;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.persistence.initialization.InitializationService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Starts the kernel of a test context and runs work in its tenants.
 */
final class TestKernel
{
	private TestKernel()
	{
	}

	/**
	 * The kernel of the context, with the system initialised and the tenants created.
	 */
	static ClassPathXmlApplicationContext start(final String context, final String... tenants)
	{
		final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(context);
		final InitializationService initializationService = ctx.getBean(InitializationService.class);
		initializationService.initializeSystem();
		initializationService.createTenants(new HashSet<>(Arrays.asList(tenants)));
		return ctx;
	}

	/**
	 * Runs the work in the tenant, outside any transaction.
	 */
	static <T> T inTenant(final ApplicationContext ctx, final String tenant, final Callable<T> work)
	{
		return ctx.getBean(TenantContextService.class).executeWithTenant(new TenantContextTemplate<T>(tenant)
		{
			@Override
			public T execute() throws Exception
			{
				return work.call();
			}
		});
	}

	/**
	 * Runs the work in a transaction of its own in the tenant.
	 */
	static <T> T inTransaction(final ApplicationContext ctx, final String tenant, final Supplier<T> work)
	{
		final TransactionTemplate transaction = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));
		return inTenant(ctx, tenant, () -> transaction.execute(status -> work.get()));
	}

	/**
	 * Waits until the condition holds, ten seconds at most: for work the kernel does asynchronously.
	 */
	static void await(final Callable<Boolean> condition) throws Exception
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
	}
}
