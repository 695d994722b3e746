/*
 * Starts one embedded Jetty server with two contexts of the init app web application, one at /on
 * with the app enabled and one at /off with it disabled, then calls them through the REST clients
 * of a Spring client context. The server, the client context and the two base URIs are static and
 * shared by all tests. start() initializes the system through /on once, before any test runs. Each
 * test picks a client bean by name and points it at a base URI and key with withURI.
 */
package com.calvitro.kernel.initapp.rest.client;

import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.commons.client.RestResponseException;
import com.calvitro.kernel.api.AggregationRecalculationEvent;
import com.calvitro.kernel.initapp.api.AggregationFacade;
import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.api.MigrationFacade;
import com.calvitro.kernel.initapp.exceptions.IllegalOperationException;
import com.calvitro.kernel.initapp.exceptions.InternalServerException;
import com.calvitro.kernel.initapp.rest.client.platform.MultiRestClient;
import com.calvitro.kernel.initapp.servlet.InitAppRestServlet;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.core.Response;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The clients of META-INF/initapp-client-spring.xml against the init app in an embedded Jetty
 * (initapp-client-webapp/WEB-INF/web.xml, the kernel over in-memory HSQLDB): at /on enabled with a security key, at /off
 * disabled.
 */
public class InitAppClientTest
{
	private static final String KEY = "test-key";
	private static final String REST = "/init-app-rest/rest";

	private static Server server;
	private static ClassPathXmlApplicationContext clients;
	private static String on;
	private static String off;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// Adds annotation processing to the server's configuration list ahead of the jetty-web.xml
		// step; without it, servlets declared only by annotation would not be registered in either
		// context.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		server.setHandler(new ContextHandlerCollection(webApp("/on", true), webApp("/off", false)));
		server.start();
		on = "http://127.0.0.1:" + connector.getLocalPort() + "/on" + REST;
		off = "http://127.0.0.1:" + connector.getLocalPort() + "/off" + REST;

		clients = new ClassPathXmlApplicationContext("META-INF/initapp-client-spring.xml");
		// Every test runs against a system initialized here; initializes, for one, expects
		// isUpToDate to be true.
		client("initAppInitializationClient", InitializationFacade.class).withURI(on, KEY).initializeSystem();
	}

	private static WebAppContext webApp(final String path, final boolean enabled) throws Exception
	{
		final WebAppContext webApp = new WebAppContext(InitAppClientTest.class.getResource("/initapp-client-webapp").toString(),
				path);
		// the init app's classes, scanned for @WebServlet as the classes of a war
		webApp.setExtraClasspath(
				new File(InitAppRestServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// With parent-first loading the web app uses the classes of the test classpath instead of
		// loading its own copies, so static state such as RecalculationListener.EVENTS is one list
		// for both server and tests.
		webApp.setParentLoaderPriority(true);
		// A context that fails to start makes server.start() throw instead of leaving a dead
		// context, so the whole class fails at once.
		webApp.setThrowUnavailableOnStartupException(true);
		webApp.setInitParameter("kernel.initapp.enabled", String.valueOf(enabled));
		webApp.setInitParameter("kernel.initapp.systemInitializationEnabled", "true");
		webApp.setInitParameter("kernel.initapp.securityKey", KEY);
		return webApp;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// start() may fail before the client context or server exists, and @AfterClass still runs,
		// hence the null checks.
		if (clients != null)
		{
			clients.close();
		}
		if (server != null)
		{
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> MultiRestClient<T> client(final String name, final Class<T> facade)
	{
		// The bean is found by name and cast without a check, so the name and the facade type must
		// match; the Class argument only sets T for the caller.
		return clients.getBean(name, MultiRestClient.class);
	}

	@Test
	public void initializes()
	{
		final InitializationFacade facade = client("initAppInitializationClient", InitializationFacade.class).withURI(on, KEY);
		facade.createTenants(singleton("ta"));
		facade.initializeSchema("tb");
		// containsAll rather than equality, since other tenants may already exist in the shared
		// database.
		assertTrue(facade.getInitializedTenants().containsAll(Arrays.asList("ta", "tb")));
		assertTrue(facade.isUpToDate());
	}

	@Test
	public void migrates()
	{
		final MigrationFacade facade = client("initAppMigrationClient", MigrationFacade.class).withURI(on, KEY);
		assertFalse(facade.isMigrationRunning());
		// up to date: nothing to migrate (the scripts answer 500 then: the version did not change)
		facade.update();
	}

	@Test
	public void recalculatesAggregations()
	{
		// EVENTS is static and outlives each test, so it is emptied first and the size check
		// counts only this call's event.
		RecalculationListener.EVENTS.clear();
		client("initAppAggregationClient", AggregationFacade.class).withURI(on, KEY)
				.recalculateAggregationsForTenant("ta", singleton("com.example.Totals"));
		assertEquals(1, RecalculationListener.EVENTS.size());
		assertEquals(singleton("ta"), RecalculationListener.EVENTS.get(0).getTenants());
		assertEquals(singleton("com.example.Totals"), RecalculationListener.EVENTS.get(0).getClassNameSet());
	}

	@Test
	public void mapsRefusals()
	{
		// disabled: 403, IllegalOperationException where the call expects it
		try
		{
			// The key is right here, so the refusal comes only from the disabled context.
			client("initAppMigrationClient", MigrationFacade.class).withURI(off, KEY).isMigrationRunning();
			fail();
		}
		catch (final IllegalOperationException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Init App disabled"));
		}
		// wrong key: 401, which no handler maps
		try
		{
			client("initAppInitializationClient", InitializationFacade.class).withURI(on, "wrong").isUpToDate();
			fail();
		}
		catch (final RestResponseException e)
		{
			assertEquals(Response.Status.UNAUTHORIZED, e.getResponse().getStatus());
		}
		// a tenant that does not exist: 500
		try
		{
			// Tenant "none" is never created in this class, so the removal fails on the server and
			// the client maps that failure to InternalServerException.
			client("initAppInitializationClient", InitializationFacade.class).withURI(on, KEY).removeTenants(singleton("none"));
			fail();
		}
		catch (final InternalServerException expected)
		{
			// the init app failed
		}
	}

	/** Records the recalculation events of the init app's root context. */
	public static class RecalculationListener implements ApplicationListener<AggregationRecalculationEvent>
	{
		/**
		 * Copy-on-write because server threads add to the list while the test thread reads and
		 * clears it.
		 */
		static final List<AggregationRecalculationEvent> EVENTS = new CopyOnWriteArrayList<>();

		@Override
		public void onApplicationEvent(final AggregationRecalculationEvent event)
		{
			EVENTS.add(event);
		}
	}
}
