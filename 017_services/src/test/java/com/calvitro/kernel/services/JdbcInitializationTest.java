/*
 * Starts the kernel on the JDBC engine and checks tenant creation and the block on tenants not yet
 * created. Each test opens its own context in try-with-resources, which closes it when the test
 * ends, failure included. Each test runs initializeSystem before anything else.
 */
package com.calvitro.kernel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.exceptions.ServiceBlockedException;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.jdbctest.JdbcBook;

import java.util.Collections;
import java.util.function.Supplier;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the kernel wired by its Spring XML on the JDBC engine (in-memory HSQLDB), initialises the
 * system and creates a tenant.
 */
public class JdbcInitializationTest
{
	@Test
	public void initializesSystemAndCreatesTenant()
	{
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("test-jdbc-context.xml"))
		{
			final InitializationService initializationService = ctx.getBean(InitializationService.class);
			initializationService.initializeSystem();
			initializationService.createTenants(Collections.singleton("tenant1"));

			// After createTenants the tenant is listed, and the system reports itself up to date.
			assertTrue(initializationService.getInitializedTenants().contains("tenant1"));
			assertTrue(initializationService.isUpToDate());
		}
	}

	@Test
	public void persistenceManagerIsBlockedInATenantUntilItIsCreated()
	{
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("test-jdbc-context.xml"))
		{
			final InitializationService initializationService = ctx.getBean(InitializationService.class);
			initializationService.initializeSystem();
			final PersistenceManager pm = ctx.getBean("persistenceManager", PersistenceManager.class);
			// The same query runs before and after the tenant exists, so only tenant creation
			// differs between the two runs.
			final Supplier<Integer> count = () -> pm.createCriteriaQuery(JdbcBook.class).resultList().size();
			try
			{
				// Before creation, work in tenant2 is refused with ServiceBlockedException, whose
				// message names the tenant.
				TestKernel.inTransaction(ctx, "tenant2", count);
				fail("not blocked");
			}
			catch (final ServiceBlockedException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("Tenant is not initialized tenant2"));
			}

			initializationService.createTenants(Collections.singleton("tenant2"));
			// Once the tenant exists, the same query runs and finds no books.
			assertEquals(Integer.valueOf(0), TestKernel.inTransaction(ctx, "tenant2", count));
		}
	}
}
