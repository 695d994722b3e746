package com.calvitro.kernel.services;

import static org.junit.Assert.assertTrue;

import com.calvitro.kernel.persistence.initialization.InitializationService;

import java.util.Collections;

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

			assertTrue(initializationService.getInitializedTenants().contains("tenant1"));
			assertTrue(initializationService.isUpToDate());
		}
	}
}
