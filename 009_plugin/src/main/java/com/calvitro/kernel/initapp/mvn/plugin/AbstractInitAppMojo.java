package com.calvitro.kernel.initapp.mvn.plugin;

import com.calvitro.kernel.initapp.mvn.plugin.utils.ClasspathBuilder;
import com.calvitro.kernel.initapp.mvn.plugin.utils.JarsFromDirectoryProvider;
import com.calvitro.kernel.initapp.mvn.plugin.utils.MavenProjectProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Execute;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Runs the standalone init application in a class loader built from the packaged web application
 * (WEB-INF/classes and WEB-INF/lib) and the project's provided dependencies, see {@link ClasspathBuilder}.
 */
@Execute(phase = LifecyclePhase.PACKAGE)
abstract class AbstractInitAppMojo extends AbstractMojo {

	/**
	 * Loaded by name through the webapp class loader, so the plugin has no compile-time dependency
	 * on this class and the name must match the class packaged in the webapp.
	 */
	public static final String STANDALONE_INIT_APP_CLASS = "com.calvitro.kernel.initapp.standalone.StandaloneInitApp";

	private Properties originalSystemProperties;

	@Component
	private MavenProject project;

	@Parameter(defaultValue = "${project.build.directory}/${project.build.finalName}", required = true)
	private File webappDirectory;

	@Parameter(property = "initapp.springContextFile", defaultValue = "/${project.build.directory}/${project.build.finalName}/WEB-INF/applicationContext.xml")
	private String springContextFile;

	/**
	 * Used as extension point for subclasses to return method name that will be called by plugin
	 * @return method name that will be called from standalone init application
	 */
	protected abstract String getMethodName();

	/**
	 * Used as extension point for subclasses to return method signature
	 * @return method signature that will be called from standalone init application
	 */
	protected abstract Class[] getMethodSignature();

	/**
	 * Used as extension point for subclasses to return method parameters
	 * @return Parameters that will be passed to method that will be called from standalone init application
	 */
	protected abstract Object[] getMethodParameters();

	@Override
	public void execute() throws MojoExecutionException {
		ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
		ClassLoader classLoader = getClassLoader();
		// Set before anything runs, so code in the init app that resolves classes or resources
		// through the context class loader sees the webapp classpath rather than the plugin's.
		Thread.currentThread().setContextClassLoader(classLoader);
		// Called outside the try, so the finally block only restores properties once the copy has
		// been taken.
		setAppVersionSystemProperties();

		getLog().info("Spring configuration file: " + springContextFile);

		try {
			Class<?> standaloneInitAppClass = classLoader.loadClass(STANDALONE_INIT_APP_CLASS);
			Constructor<?> constructor = standaloneInitAppClass.getConstructor(String.class);
			Object standaloneInitApp = constructor.newInstance(springContextFile);
			// getMethod finds public methods only, and the signature must match exactly; primitive
			// boolean.class still accepts the boxed Booleans passed to invoke.
			Method method = standaloneInitAppClass.getMethod(getMethodName(), getMethodSignature());
			method.invoke(standaloneInitApp, getMethodParameters());
		} catch (Exception e) {
			// Failures inside the called method arrive wrapped in InvocationTargetException, so
			// the original error is in the cause chain rather than the message.
			throw new MojoExecutionException(e.getMessage(), e);
		} finally {
			// Runs on success and failure alike, so the version properties never outlive this
			// execution.
			restoreOriginalSystemProperties();
			Thread.currentThread().setContextClassLoader(originalClassLoader);
			closeClassLoader(classLoader);
		}
	}

	private void closeClassLoader(ClassLoader classLoader) {
		if (classLoader instanceof URLClassLoader) {
			try {
				((URLClassLoader) classLoader).close();
			} catch (IOException e) {
				getLog().warn("Error closing class loader: " + e.getMessage(), e);
			}
		}
	}

	private ClassLoader getClassLoader() {
		ClasspathBuilder classpathBuilder = ClasspathBuilder.withClassesDir(new File(webappDirectory, "WEB-INF/classes"));
		classpathBuilder.withLibDir(new JarsFromDirectoryProvider(new File(webappDirectory, "WEB-INF/lib")));
		classpathBuilder.withDependencies(new MavenProjectProvider(project, Artifact.SCOPE_PROVIDED));

		Collection<File> classpath = classpathBuilder.build();

		Collection<URL> classpathURLs = new ArrayList<>(classpath.size());
		try {
			getLog().info("Using class path:");
			for (File location : classpath) {
				getLog().info("\t" + location.toString());
				classpathURLs.add(location.toURI().toURL());
			}
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Error converting File to URL: " + e.getMessage(), e);
		}

		// No parent is given, so the loader delegates to the system class loader and not to the
		// plugin's class loader.
		return new URLClassLoader(classpathURLs.toArray(new URL[classpath.size()]));
	}

	private void setAppVersionSystemProperties() {
		getLog().info(
				"Application version " + project.getGroupId() + ":" + project.getArtifactId() + ":" + project.getVersion());
		// keep a copy, System.getProperties() returns the live object
		originalSystemProperties = (Properties) System.getProperties().clone();
		System.setProperty("kernel.applicationGroupId", project.getGroupId());
		System.setProperty("kernel.applicationArtifactId", project.getArtifactId());
		System.setProperty("kernel.applicationVersion", project.getVersion());
	}

	private void restoreOriginalSystemProperties() {
		// Replaces the whole Properties object, which also drops any property the init app set
		// during the run.
		System.setProperties(originalSystemProperties);
	}

}
