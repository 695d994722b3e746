/*
 * Before each test, compiles the fake source with the system Java compiler into WEB-INF/classes of
 * a fresh folder named example-1.0. Each test builds an InitializeSchemaMojo by setting its
 * private fields through reflection and then runs execute. The springContextFile field doubles as
 * the file the fake writes its call line to. The success test reads that line back, and the
 * failure test inspects the exception chain.
 */
package com.calvitro.kernel.initapp.mvn.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the goal initialize-schema on a packaged web application directory whose WEB-INF/classes holds a
 * StandaloneInitApp compiled here, which writes each call into the file it is given as context location (or fails for
 * the tenant "broken"). The goal's class loader asks the system class loader first, so the real StandaloneInitApp
 * (008) must not be on this module's test class path.
 */
public class InitAppMojoTest {

	/**
	 * The call line reads "tenant loadProjectData dropAndCreate applicationVersion sameLoader".
	 * sameLoader tells whether the thread's context class loader was the fake's own loader.
	 */
	private static final String FAKE_STANDALONE_INIT_APP = "package com.calvitro.kernel.initapp.standalone;\n"
			+ "public class StandaloneInitApp {\n"
			+ "  private final String configLocation;\n"
			+ "  public StandaloneInitApp(String configLocation) { this.configLocation = configLocation; }\n"
			+ "  public void initializeSchema(String tenant, boolean loadProjectData, boolean dropAndCreate) throws Exception {\n"
			+ "    if (\"broken\".equals(tenant)) throw new IllegalStateException(\"tenant broken\");\n"
			+ "    String call = tenant + \" \" + loadProjectData + \" \" + dropAndCreate + \" \" + System.getProperty(\"kernel.applicationVersion\")\n"
			+ "        + \" \" + (Thread.currentThread().getContextClassLoader() == getClass().getClassLoader());\n"
			+ "    java.nio.file.Files.write(java.nio.file.Paths.get(configLocation), call.getBytes(\"UTF-8\"));\n"
			+ "  }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File webappDirectory;

	@Before
	public void packageWebapp() throws Exception {
		webappDirectory = folder.newFolder("example-1.0");
		File source = new File(folder.newFolder("src"), "StandaloneInitApp.java");
		Files.write(source.toPath(), FAKE_STANDALONE_INIT_APP.getBytes(StandardCharsets.UTF_8));
		File classes = new File(webappDirectory, "WEB-INF/classes");
		assertTrue(classes.mkdirs());
		// Needs a JDK, since a JRE has no system compiler. Exit code 0 means the fake compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath()));
	}

	@Test
	public void initializeSchemaCallsStandaloneInitAppOfTheWebapp() throws Exception {
		File calls = new File(folder.getRoot(), "calls.txt");

		initializeSchema("t1", calls).execute();

		// The line traces as: tenant t1, loadProjectData true, dropAndCreate false (never set),
		// version 1.0 from the project, and the context loader set to the webapp's loader during
		// the call.
		assertEquals("t1 true false 1.0 true", new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8));
		assertNull("the version properties are restored", System.getProperty("kernel.applicationVersion"));
	}

	@Test
	public void failureInStandaloneInitAppIsMojoExecutionException() throws Exception {
		try {
			initializeSchema("broken", new File(folder.getRoot(), "calls.txt")).execute();
			fail("the failure inside StandaloneInitApp must stop the goal");
		} catch (MojoExecutionException e) {
			// The fake's IllegalStateException sits two causes below the goal's exception.
			assertEquals("tenant broken", e.getCause().getCause().getMessage());
		}
	}

	/**
	 * The project coordinates come out as com.example:example:1.0, and its version 1.0 is what the
	 * fake sees as kernel.applicationVersion.
	 */
	private InitializeSchemaMojo initializeSchema(String tenant, File contextLocation) throws Exception {
		MavenProject project = new MavenProject();
		project.setGroupId("com.example");
		project.setArtifactId("example");
		project.setVersion("1.0");
		InitializeSchemaMojo mojo = new InitializeSchemaMojo();
		set(mojo, AbstractInitAppMojo.class, "project", project);
		set(mojo, AbstractInitAppMojo.class, "webappDirectory", webappDirectory);
		set(mojo, AbstractInitAppMojo.class, "springContextFile", contextLocation.getPath());
		set(mojo, InitializeSchemaMojo.class, "tenantName", tenant);
		set(mojo, InitializeSchemaMojo.class, "loadProjectData", true);
		return mojo;
	}

	private static void set(Object target, Class<?> declaringClass, String name, Object value) throws Exception {
		// getDeclaredField does not find inherited fields, so the class that declares the field is
		// passed in.
		Field field = declaringClass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

}
