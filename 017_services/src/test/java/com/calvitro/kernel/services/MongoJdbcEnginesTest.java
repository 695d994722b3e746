/*
 * Checks that one kernel context can run two persistence engines side by side, with each type
 * landing on its own engine. A MongoDB stub is started before the Spring context so the context
 * can read the stub's URL. The test initialises the system twice and creates one tenant. It then
 * stores an item and a note in one transaction, asks each engine directly which ids it holds, and
 * reads both objects back through the persistence manager. The finally block stops the stub and
 * clears the property, so later tests in the same JVM are not pointed at a stopped server.
 */
package com.calvitro.kernel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.mongotest.MongoItem;
import com.calvitro.kernel.services.mongotest.MongoNote;
import com.calvitro.kernel.stubs.mongodb.MongoDBStub;

import java.util.Collections;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * One configuration with both engines (test-mongo-jdbc-context.xml): MongoItem is stored on
 * MongoDB (stubs/mongodb in-process), MongoNote on the JDBC engine (in-memory HSQLDB).
 */
public class MongoJdbcEnginesTest
{
	private static final String TENANT = "tenant1";

	@Test
	public void storesEachTypeOnItsEngine()
	{
		final MongoDBStub mongo = new MongoDBStub(0).start();
		// Set before the context on the next line is built, so the Mongo engine it wires is given
		// this stub's URL.
		System.setProperty("persistence.engine.mongodb.url", mongo.getUrl());
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("test-mongo-jdbc-context.xml"))
		{
			final InitializationService initializationService = ctx.getBean(InitializationService.class);
			initializationService.initializeSystem();
			// again: both engines are cleaned before they are initialised
			initializationService.initializeSystem();
			initializationService.createTenants(Collections.singleton(TENANT));

			final PersistenceManager pm = ctx.getBean("persistenceManager", PersistenceManager.class);
			final PersistenceEngine mongoEngine = ctx.getBean("mongoPersistenceEngine", PersistenceEngine.class);
			final PersistenceEngine jdbcEngine = ctx.getBean("jdbcPersistenceEngine", PersistenceEngine.class);
			// Both objects are created and flushed in one transaction across the two engines;
			// their ids come back as an array so the later lambdas can use them.
			final HybrisId[] ids = TestKernel.inTransaction(ctx, TENANT, () -> {
				final MongoItem item = pm.create(MongoItem.class);
				item.setCode("mixed");
				final MongoNote note = pm.create(MongoNote.class);
				note.setText("on JDBC");
				pm.flush();
				return new HybrisId[] { item.getId(), note.getId() };
			});

			// Runs outside a transaction and asks the engines directly, not the manager: ids[0]
			// (the item) must be on MongoDB, ids[1] (the note) on JDBC, and the note must not also
			// exist on MongoDB.
			TestKernel.inTenant(ctx, TENANT, () -> {
				assertTrue(mongoEngine.exists(ids[0]));
				assertTrue(jdbcEngine.exists(ids[1]));
				assertFalse(mongoEngine.exists(ids[1]));
				return null;
			});
			// Reads through the persistence manager, which has to route each id to the engine that
			// holds it.
			TestKernel.inTransaction(ctx, TENANT, () -> {
				assertEquals("mixed", pm.<MongoItem> get(ids[0]).getCode());
				assertEquals("on JDBC", pm.<MongoNote> get(ids[1]).getText());
				return null;
			});
		}
		finally
		{
			mongo.stop();
			System.clearProperty("persistence.engine.mongodb.url");
		}
	}
}
