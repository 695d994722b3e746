/*
 * Starts one Spring context per application version over a shared in-memory database and checks
 * how the schema moves between versions. The tests cover a plain update from 1.0 to 2.0, an
 * expand, migrate and clean sequence with 1.0 still running beside 2.0, and an expand that
 * validation refuses. Contexts are kept on a stack, so a test can close one version before
 * starting the next. After each test all remaining contexts are closed and the database is shut
 * down, so each test starts from an empty database.
 */
package com.calvitro.kernel.services.migration;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.kernel.api.KernelBlockEvent;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.persistence.initialization.InitializationService;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The schema update and the migration wired by their Spring XML on the JDBC engine (in-memory HSQLDB), between
 * versions of one application: each version is a directory migration/v* holding its domain
 * (META-INF/migtest-domain.xml) and its context (migration-context.xml), put on the class path of the context
 * started for it. Version 2.0 adds the type MigNote and the attributes MigItem.label, the indexed MigItem.priority, the
 * reference MigItem.note, the mandatory MigItem.active (default true) and MigItem.price of the value type Money and drops
 * MigItem.legacyCode; version 3.0 adds the mandatory attribute MigItem.owner without a default value.
 */
public class MigrationJobsTest
{
	/**
	 * The database is reopened here as user SA only to shut it down; HSQLDB discards an in-memory
	 * database on SHUTDOWN.
	 */
	private static final String DB_URL = "jdbc:hsqldb:mem:migration-test";
	/**
	 * Prefix of the version identifiers reported by getUpToDateVersions, e.g. APP + "2.0" for
	 * version 2.0.
	 */
	private static final String APP = "com.calvitro.kernel:kernel-migration-test:";

	private final Deque<ClassPathXmlApplicationContext> contexts = new ArrayDeque<>();

	@After
	public void closeAndDropDatabase() throws Exception
	{
		// Popping closes the contexts newest first.
		while (!contexts.isEmpty())
		{
			contexts.pop().close();
		}
		try (Connection connection = DriverManager.getConnection(DB_URL, "SA", ""))
		{
			connection.createStatement().execute("SHUTDOWN");
		}
	}

	@Test
	public void updateAppliesTheRequiredSchemaChangesOfTheNewVersion()
	{
		final ClassPathXmlApplicationContext v1 = start("v1", false);
		v1.getBean(InitializationService.class).initializeSystem();
		// A row written by version 1.0, which the update must keep and fill with the default of
		// the new mandatory column.
		v1.getBean(JdbcTemplate.class).update("INSERT INTO \"migtest_item\" (\"id\", \"code\") VALUES (?, ?)", "1", "kept");
		// Version 1.0 is closed before 2.0 starts on the same database; pop takes v1, the only
		// context on the stack.
		contexts.pop().close();

		final ClassPathXmlApplicationContext v2 = start("v2", false);
		final InitializationService initializationService = v2.getBean(InitializationService.class);
		// The database still holds the 1.0 schema, so 2.0 is not up to date and reports the
		// changes it needs.
		assertFalse(initializationService.isUpToDate());
		final String changes = sql(initializationService.getRequiredSchemaChanges());
		assertThat(changes, containsString("create table migtest_note"));
		assertThat(changes, containsString("label"));

		initializationService.update();

		assertTrue(initializationService.isUpToDate());
		assertEquals(Collections.singleton(APP + "2.0"), initializationService.getUpToDateVersions());
		// Once updated, no schema changes remain.
		assertEquals("", initializationService.getRequiredSchemaChanges());
		assertThat(columns(v2, "migtest_item"), hasItems("code", "label"));
		assertTrue(columns(v2, "migtest_note").contains("text"));
		final JdbcTemplate jdbc = v2.getBean(JdbcTemplate.class);
		// The existing row received the default of the mandatory active attribute, true, which
		// reads back as 1.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT \"active\" FROM \"migtest_item\" WHERE \"code\" = ?", Integer.class, "kept"));
		assertThat(jdbc.queryForList("SELECT LOWER(INDEX_NAME) FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE LOWER(TABLE_NAME) = ?",
				String.class, "migtest_item"), hasItems("idx_migtest_item_priority", "fk_migtest_item_note"));
	}

	@Test
	public void expandMigrateAndCleanMoveTheSchemaToTheNewVersionAndBlockTheOldOne() throws Exception
	{
		// the system initialised with the scheduler (its tables); then version 1.0 runs on, without one
		start("v1", true).getBean(InitializationService.class).initializeSystem();
		// Closes the context started with the scheduler; the v1 context started next has none.
		contexts.pop().close();
		final ClassPathXmlApplicationContext v1 = start("v1", false);
		final InitializationService v1Initialization = v1.getBean(InitializationService.class);
		assertFalse(v1Initialization.isBlocked());
		v1.getBean(JdbcTemplate.class).update("INSERT INTO \"migtest_item\" (\"id\", \"code\") VALUES (?, ?)", "1", "kept");

		// Version 2.0 runs with the scheduler, beside the 1.0 node that is still running.
		final ClassPathXmlApplicationContext v2 = start("v2", true);
		final InitializationService v2Initialization = v2.getBean(InitializationService.class);
		final MigrationManagement migration = v2.getBean(MigrationManagement.class);
		// stands in for the cluster's channel between the two nodes (none in these contexts)
		v2.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
			if (event instanceof KernelBlockEvent)
			{
				// Forwarding the block event to v1 is how 1.0 ends up blocked once the schema is
				// cleaned.
				v1.publishEvent(event);
			}
		});

		final String expandScript = sql(migration.getExpandSchemaScript());
		assertThat(expandScript, containsString("create table migtest_note"));
		assertThat(expandScript, containsString("label"));
		assertThat(expandScript, containsString("price_amount"));
		// Expand only adds: nothing is dropped, so 1.0 columns such as legacycode stay and 1.0
		// keeps working.
		assertThat(expandScript, not(containsString("drop")));

		migration.expandSchema();

		assertThat(columns(v2, "migtest_item"), hasItems("code", "label", "legacycode", "price_amount", "price_currency"));
		assertEquals(Integer.valueOf(1), v2.getBean(JdbcTemplate.class).queryForObject("SELECT COUNT(*) FROM \"migtest_item\" WHERE \"code\" = ?",
				Integer.class, "kept"));
		assertTrue(columns(v2, "migtest_note").contains("text"));
		// After expand, both versions count as up to date, and both nodes agree.
		assertEquals(new HashSet<>(Arrays.asList(APP + "1.0", APP + "2.0")), v2Initialization.getUpToDateVersions());
		assertTrue(v1Initialization.isUpToDate());
		assertTrue(v2Initialization.isUpToDate());

		// the job runs in a thread of the scheduler
		final BlockingMigrateDataCallback callback = v2.getBean(BlockingMigrateDataCallback.class);
		// migrateData returns while the callback is still held, so the migration is seen running
		// in a thread other than the test's.
		migration.migrateData();
		assertTrue(callback.started.await(30, TimeUnit.SECONDS));
		assertTrue(migration.isMigrationRunning());
		assertNotEquals(Thread.currentThread().getName(), callback.thread);
		// Releasing the callback lets the migration end; isMigrationRunning is then polled every
		// 50 ms for up to 30 s.
		callback.release.countDown();
		final long end = System.currentTimeMillis() + 30000;
		while (migration.isMigrationRunning() && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertFalse(migration.isMigrationRunning());

		final String cleanScript = sql(migration.getCleanSchemaScript());
		// Clean drops what only 1.0 used, the legacycode column, and leaves the table added by 2.0
		// alone.
		assertThat(cleanScript, containsString("legacycode"));
		assertThat(cleanScript, not(containsString("migtest_note")));

		migration.cleanSchema();

		assertFalse(columns(v2, "migtest_item").contains("legacycode"));
		assertTrue(v2Initialization.isOnlyCurrentVersionInitialized());
		// After clean only 2.0 is initialised: 1.0 is no longer up to date and is blocked, while
		// 2.0 is not blocked.
		assertFalse(v1Initialization.isUpToDate());
		assertTrue(v1Initialization.isBlocked());
		assertFalse(v2Initialization.isBlocked());
	}

	@Test
	public void newMandatoryAttributeWithoutDefaultIsRefusedByValidation()
	{
		start("v1", false).getBean(InitializationService.class).initializeSystem();
		contexts.pop().close();

		final ClassPathXmlApplicationContext v3 = start("v3", false);
		try
		{
			// Version 3.0 adds a mandatory attribute with no default, and expand must throw before
			// changing anything.
			v3.getBean(MigrationManagement.class).expandSchema();
			fail("expanded with a new mandatory attribute without a default value");
		}
		catch (final ServiceException e)
		{
			assertThat(e.getMessage(), containsString("refused by validation"));
			assertThat(e.getMessage(), containsString("attributeName=owner"));
		}
		// Nothing was applied: there is no owner column, and the recorded versions are still 1.0
		// alone.
		assertFalse(columns(v3, "migtest_item").contains("owner"));
		assertEquals(Collections.singleton(APP + "1.0"), v3.getBean(InitializationService.class).getUpToDateVersions());
	}

	/**
	 * Starts the context of an application version, with its directory on the class path (and the scheduler).
	 */
	private ClassPathXmlApplicationContext start(final String version, final boolean withScheduler)
	{
		// The version's directory is put on the thread's context class loader only while the
		// context is built, so its migration-context.xml and domain file are found. The previous
		// loader is restored in finally, even if startup fails.
		final Thread thread = Thread.currentThread();
		final ClassLoader parent = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(new URL[] { getClass().getResource("/migration/" + version + "/") }, parent));
		try
		{
			// With the scheduler, its Spring XML is loaded beside the version's context.
			final ClassPathXmlApplicationContext ctx = withScheduler
					? new ClassPathXmlApplicationContext("migration-context.xml", "META-INF/kernel-scheduler-spring.xml")
					: new ClassPathXmlApplicationContext("migration-context.xml");
			// Pushed before returning, so closeAndDropDatabase closes it even if the test fails
			// later.
			contexts.push(ctx);
			return ctx;
		}
		finally
		{
			thread.setContextClassLoader(parent);
		}
	}

	/**
	 * The script in lower case, without the quotes of delimited identifiers.
	 */
	private static String sql(final String script)
	{
		// E.g. CREATE TABLE "MIGTEST_NOTE" becomes create table migtest_note, so the checks do not
		// depend on case or quoting.
		return script.toLowerCase().replace("\"", "");
	}

	private static Set<String> columns(final ClassPathXmlApplicationContext ctx, final String table)
	{
		// Returns the table's column names in lower case from INFORMATION_SCHEMA.COLUMNS; the
		// table name is matched in lower case as well, and an unknown table gives an empty set.
		return new HashSet<>(ctx.getBean(JdbcTemplate.class).queryForList(
				"SELECT LOWER(COLUMN_NAME) FROM INFORMATION_SCHEMA.COLUMNS WHERE LOWER(TABLE_NAME) = ?", String.class, table));
	}
}
