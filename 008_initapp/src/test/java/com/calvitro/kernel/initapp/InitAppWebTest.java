/*
 * Starts one embedded Jetty server before all tests and stops it after them. It serves three
 * contexts that share one webapp directory and differ only in their init parameters. The system is
 * initialised once at startup, and every test then works against that one running application and
 * its in-memory database. Each test uses its own tenant names. The helpers build REST requests
 * that carry the key (rest), URL-encoded console posts (console), XML and JSON bodies, and
 * in-memory zip uploads. status closes each response and reduces it to its code.
 */
package com.calvitro.kernel.initapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitro.kernel.initapp.servlet.InitAppRestServlet;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The init app as a web application (initapp-webapp/WEB-INF/web.xml: the root context of
 * test-initapp-context.xml, the kernel over in-memory HSQLDB, and the two servlets with their @WebServlet settings) in
 * an embedded Jetty: at /on enabled with a security key, at /locked without system initialisation, at /off disabled.
 */
public class InitAppWebTest
{
	/**
	 * Set as the security key of all three contexts and sent as X-securityKey by rest(). A
	 * different value is refused with 401.
	 */
	private static final String KEY = "test-key";

	/**
	 * A class rule, so export folders made by one test stay until all tests have run.
	 */
	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	/**
	 * One Jersey client serves every request. Asking it for a String rather than a ClientResponse
	 * makes it throw on an error status.
	 */
	private static final Client CLIENT = Client.create();
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new Server();
		// No port is set, so Jetty binds a free one. The real port can only be read after start,
		// which is why base is built further down.
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// Scans annotations before jetty-web.xml is applied. Without this step the servlets
		// declared with @WebServlet would not be registered.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		server.setHandler(new ContextHandlerCollection(webApp("/on", true, true), webApp("/locked", true, false),
				webApp("/off", false, false)));
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
		// A failing initialisation fails the whole class here, before any test runs against empty
		// tables.
		assertEquals(200, status(rest("/initializeSystem").post(ClientResponse.class)));
	}

	private static WebAppContext webApp(final String path, final boolean enabled, final boolean systemInitialization)
			throws Exception
	{
		// The test resource folder initapp-webapp is the web application root, mounted at the
		// given context path.
		final WebAppContext webApp = new WebAppContext(InitAppWebTest.class.getResource("/initapp-webapp").toString(), path);
		// the init app's classes, scanned for @WebServlet as the classes of a war
		webApp.setExtraClasspath(
				new File(InitAppRestServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// Classes are looked up on the test class path first, so the web application and the test
		// share one copy of them.
		webApp.setParentLoaderPriority(true);
		// A context that fails to start makes server.start throw, instead of leaving a dead
		// context for the tests to hit.
		webApp.setThrowUnavailableOnStartupException(true);
		// The flags go in as the strings "true" and "false".
		webApp.setInitParameter("kernel.initapp.enabled", String.valueOf(enabled));
		webApp.setInitParameter("kernel.initapp.systemInitializationEnabled", String.valueOf(systemInitialization));
		webApp.setInitParameter("kernel.initapp.securityKey", KEY);
		return webApp;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// server is null only if constructing the Server itself failed.
		if (server != null)
		{
			server.stop();
		}
	}

	@Test
	public void initialisesTheSystem()
	{
		// createTenants has no body to return, so it answers 204.
		assertEquals(204, status(rest("/createTenants").type(MediaType.APPLICATION_XML).post(ClientResponse.class, tenants("before"))));
		assertEquals(200, status(rest("/initializeSystem").post(ClientResponse.class)));
		// The test expects re-initialising the system to drop the tenant created just before.
		assertFalse(rest("/getInitializedTenants").get(String.class).contains("before"));
		assertEquals("true", rest("/isUpToDate").get(String.class));
		assertEquals("false", rest("/isBlocked").get(String.class));
		// The status XML uses the element names of StatusDto, here carrying the test application's
		// artifactId.
		assertTrue(rest("/status").get(String.class).contains("<artifactId>initapp-test</artifactId>"));
		assertEquals("ok!", console("initializeSystem"));
		// The console's answer is compared exactly, trailing space included.
		assertEquals("true ", console("isUpToDate"));
	}

	@Test
	public void managesTenants()
	{
		assertEquals(204, status(rest("/createTenants").type(MediaType.APPLICATION_XML).post(ClientResponse.class, tenants("ta", "tb"))));
		// The console takes several tenants as one comma-separated field value, here "tc, td".
		assertEquals("ok!", console("createTenants", "tenants", "tc, td"));
		assertEquals(204, status(rest("/removeTenants").type(MediaType.APPLICATION_XML).post(ClientResponse.class, tenants("tb"))));
		assertEquals("ok!", console("removeTenants", "tenants", "td"));
		// Initialising the schema of a new tenant "te" also makes it an initialised tenant.
		assertEquals(204, status(rest("/initializeSchema/tenant/te").post(ClientResponse.class)));

		final String listed = rest("/getInitializedTenants").get(String.class);
		for (final String tenant : new String[] { "ta", "tc", "te" })
		{
			// The whole element is matched, so a name cannot match inside a longer tenant name.
			assertTrue(listed, listed.contains("<tenants>" + tenant + "</tenants>"));
		}
		assertFalse(listed, listed.contains("<tenants>tb</tenants>") || listed.contains("<tenants>td</tenants>"));
		assertTrue(console("getInitializedTenants").contains("te"));
	}

	@Test
	public void importsAndExports() throws IOException
	{
		// project data p1, p2; a resource m1; uploaded zips (without directory entries) z1 over REST, z2 over the console
		assertEquals("ok!", console("initializeSchema", "tenant", "data", "projectData", "true"));
		// The resource loads the item m1 into tenant data.
		assertEquals(204, status(rest("/importResource").type(MediaType.APPLICATION_XML)
				.post(ClientResponse.class, resource("data", "classpath:/initapp-data/more.json"))));
		assertEquals(204, status(rest("/importFile").type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class,
				upload("data", zip(item("z1", ""))))));
		// Posted directly because console() sends only URL-encoded forms, while this upload is
		// multipart.
		assertEquals("ok!", CLIENT.resource(base + "/on/init-app-web/console/importFile").type(MediaType.MULTIPART_FORM_DATA)
				.post(String.class, upload("data", zip(item("z2", "")))));

		final File export = FOLDER.newFolder();
		// exportData answers "OK", not the "ok!" of the other console actions.
		assertEquals("OK", console("exportData", "tenant", "data", "exportPath", export.getPath()));
		assertCodes(export, "p1", "p2", "m1", "z1", "z2");

		// the export read back into another tenant
		final File copy = FOLDER.newFolder();
		assertEquals("ok!", console("createTenants", "tenants", "copy"));
		// The exported export_data.mcsv is imported into tenant copy through a file URL. This
		// checks that every exported item can be read back in.
		assertEquals("OK", console("importResource", "tenant", "copy", "url", new File(export, "export_data.mcsv").toURI().toString()));
		assertEquals("OK", console("exportData", "tenant", "copy", "exportPath", copy.getPath()));
		assertCodes(copy, "p1", "p2", "m1", "z1", "z2");
	}

	@Test
	public void showsTheConsole()
	{
		// The console main page is HTML and is checked only for fragments.
		final String page = CLIENT.resource(base + "/on/init-app-web/console/main").get(String.class);
		assertTrue(page, page.contains("Current version: com.calvitro.kernel:initapp-test:1.0<")
				&& page.contains("Up-to-date versions: [com.calvitro.kernel:initapp-test:1.0]"));
		// no aggregation service: no recalculation form
		assertTrue(page, page.contains("display: none") && page.contains("action=\"importFile\""));
		// The migration page still loads when no migration service is configured.
		assertTrue(CLIENT.resource(base + "/on/init-app-web/console/migration").get(String.class)
				.contains("MigrationService not available"));
	}

	@Test
	public void refusesAndMapsErrors() throws IOException
	{
		// Built by hand, since rest() would add the right key.
		assertEquals(401, status(CLIENT.resource(base + "/on/init-app-rest/rest/status").header("X-securityKey", "wrong")
				.get(ClientResponse.class)));
		// The correct key combined with an X-tenantId header is still refused.
		assertEquals(403, status(rest("/status").header("X-tenantId", "t1").get(ClientResponse.class)));
		assertEquals(403, status(CLIENT.resource(base + "/off/init-app-rest/rest/status").header("X-securityKey", KEY)
				.get(ClientResponse.class)));
		// The disabled console still answers with a success status; otherwise this get would
		// throw.
		assertTrue(CLIENT.resource(base + "/off/init-app-web/console/main").get(String.class).contains("Init app disabled"));
		// When system initialisation is disabled, REST refuses with 403 while the console returns
		// an explanatory page.
		assertEquals(403, status(CLIENT.resource(base + "/locked/init-app-rest/rest/initializeSystem").header("X-securityKey", KEY)
				.post(ClientResponse.class)));
		assertTrue(CLIENT.resource(base + "/locked/init-app-web/console/initializeSystem").post(String.class)
				.contains("System initialization disabled"));

		// An unknown REST path gives 404.
		assertEquals(404, status(rest("/nothing").get(ClientResponse.class)));
		// an attribute the type does not have: 415, from a resource and from an uploaded zip
		assertEquals(204, status(rest("/createTenants").type(MediaType.APPLICATION_XML).post(ClientResponse.class, tenants("bad"))));
		assertEquals(415, status(rest("/importResource").type(MediaType.APPLICATION_XML)
				.post(ClientResponse.class, resource("bad", "classpath:/initapp-data/bad.json"))));
		// moreValues puts the pair "colour": "red" into valuesMap, beside code "b2".
		assertEquals(415, status(rest("/importFile").type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class,
				upload("bad", zip(item("b2", ", \"colour\": \"red\""))))));
		// a tenant not initialised: refused as by importResource
		assertEquals(500, status(rest("/importFile").type(MediaType.MULTIPART_FORM_DATA).post(ClientResponse.class,
				upload("nobody", zip(item("n1", ""))))));
	}

	private static WebResource.Builder rest(final String path)
	{
		// For example, rest("/status") targets base + "/on/init-app-rest/rest/status" with the key
		// header set.
		return CLIENT.resource(base + "/on/init-app-rest/rest" + path).header("X-securityKey", KEY);
	}

	/** Posts a console form; answers with its text, fails on an error status. */
	private static String console(final String action, final String... params)
	{
		// params come as name/value pairs. console("exportData", "tenant", "data", "exportPath",
		// p) sends tenant=data and exportPath=p. An odd count runs past the array.
		final MultivaluedMap<String, String> form = new MultivaluedMapImpl();
		for (int i = 0; i < params.length; i += 2)
		{
			form.add(params[i], params[i + 1]);
		}
		return CLIENT.resource(base + "/on/init-app-web/console/" + action).type(MediaType.APPLICATION_FORM_URLENCODED)
				.post(String.class, form);
	}

	private static int status(final ClientResponse response)
	{
		// Releases the connection, since the body is never read. The status code is still
		// available after closing.
		response.close();
		return response.getStatus();
	}

	private static String tenants(final String... tenants)
	{
		// For example, tenants("ta", "tb") gives
		// <listOfTenants><tenants>ta</tenants><tenants>tb</tenants></listOfTenants>, the form
		// ListOfTenantsDto binds.
		return "<listOfTenants><tenants>" + String.join("</tenants><tenants>", tenants) + "</tenants></listOfTenants>";
	}

	private static String resource(final String tenant, final String url)
	{
		// The import flags incremental and ignoreErrors are always sent as false.
		return "<resourceURL><tenant>" + tenant + "</tenant><url>" + url
				+ "</url><incremental>false</incremental><ignoreErrors>false</ignoreErrors></resourceURL>";
	}

	private static String item(final String code, final String moreValues)
	{
		// A JSON array with one IaItem record whose key and code are both the given code.
		// item("z1", "") gives valuesMap {"code": "z1"}.
		return "[{\"class\": \"com.calvitro.kernel.persistence.EntityRecord\", \"typeCode\": \"IaItem\", \"hybrisId\": "
				+ "{\"typeCode\": \"IaItem\", \"key\": \"" + code + "\"}, \"valuesMap\": {\"code\": \"" + code + "\"" + moreValues
				+ "}}]";
	}

	/** A zip with one file in a folder and no entry for the folder itself. */
	private static byte[] zip(final String json) throws IOException
	{
		// The bytes are taken only after try-with-resources has closed the stream, because the
		// zip's central directory is written on close.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// Only the file entry is added. No "data/" directory entry precedes it.
			zip.putNextEntry(new ZipEntry("data/items.json"));
			zip.write(json.getBytes(UTF_8));
		}
		return bytes.toByteArray();
	}

	private static FormDataMultiPart upload(final String tenant, final byte[] zip)
	{
		// The upload form holds a field "tenant" and a file part "file" named data.zip.
		final FormDataMultiPart form = new FormDataMultiPart().field("tenant", tenant);
		form.bodyPart(new FormDataBodyPart(FormDataContentDisposition.name("file").fileName("data.zip").build(), zip,
				MediaType.APPLICATION_OCTET_STREAM_TYPE));
		return form;
	}

	private static void assertCodes(final File exportDirectory, final String... codes) throws IOException
	{
		// The export writes one CSV per type, and the items are in IaItem.csv.
		final String items = new String(Files.readAllBytes(Paths.get(exportDirectory.getPath(), "IaItem.csv")), UTF_8);
		for (final String code : codes)
		{
			// A leading newline and a trailing comma mean the code starts a line after the header
			// and is followed by another column.
			assertTrue(items, items.contains("\n" + code + ","));
		}
	}
}
