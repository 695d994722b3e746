/*
 * Maven goal, bound to generate-test-sources, that generates POJO bean sources from type-system
 * definitions. execute first swaps the thread context class loader for one built from the
 * project's runtime classpath plus any extra elements. The Spring context then loads the
 * type-system reader and its resources from the project's dependencies. It then checks the
 * configured directories, hands everything to CodeGeneratorStandalone and registers the output
 * directory as a source root. The finally block closes the context, restores the previous loader
 * and closes the temporary one, in that order.
 */
package com.calvitro.kernel.codegenerator;

import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Mojo(name = "generate-test-pojo", defaultPhase = LifecyclePhase.GENERATE_TEST_SOURCES, requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class PojoBeansGeneratorMojo extends AbstractMojo {

  private static final String DOMAIN_XML_PATTERN = "/META-INF/*-domain.xml";

  @Parameter(defaultValue = "${project}", required = true, readonly = true)
  private MavenProject project;

  /**
   * Root of the generated package tree; it is created if missing.
   */
  @Parameter(defaultValue = "${project.build.directory}/generated-test-sources/hybris")
  private File generateDirectory;

  @Parameter(defaultValue = "${project.build.directory}")
  private File buildDirectory;

  @Parameter(name = "schemaDirectory", defaultValue = "src/main/resources")
  private File schemaDirectory;

  /**
   * Has no default and is passed unchanged to the standalone generator.
   */
  @Parameter
  private List<String> extensionsToGenerate;

  @Parameter(defaultValue = "false")
  private boolean searchForDomainInClasspath;

  /**
   * Can also be supplied through the user property named in the annotation. Entries are
   * file-system paths.
   */
  @Parameter(name = "additionalClasspathElements", property = "maven.hybris.additionalClasspathElements")
  private String[] additionalClasspathElements;

  @Override
  public void execute() throws MojoExecutionException, MojoFailureException {

    // Saved so that the finally block can put it back even if generation throws.
    ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
    // Built before the try, so if it fails no loader has been swapped yet and nothing needs
    // restoring.
    ClassLoader projectLoader = getProjectRuntimeClassLoader();
    Thread.currentThread().setContextClassLoader(projectLoader);
    ClassPathXmlApplicationContext ctx = null;
    try {

      getLog().info("Generating POJOs for hybris managed objects...");

      // Created after the loader swap, because Spring resolves classpath resources through the
      // thread context class loader by default.
      ctx = new ClassPathXmlApplicationContext("/META-INF/typesystem-spring.xml");
      ClassPathTypeSystemReader typeSystemReader = ctx.getBean(ClassPathTypeSystemReader.class);

      getLog().info("schemaDirectory = " + getSchemaDirectory());
      getLog().info("generateDirectory = " + getGenerateDirectory());

      // Aborting only logs an error and returns normally, so the build does not fail. The finally
      // block still cleans up.
      if (getSchemaDirectory() == null) {
        getLog().error("schemaDirectory not specified - code generation aborted.");
        return;
      }
      // Succeeds if the directory already exists or mkdirs creates it; otherwise generation stops.
      if (!getGenerateDirectory().exists() && !getGenerateDirectory().mkdirs()) {
        getLog().error("cannot create generateDirectory " + getGenerateDirectory() + " - code generation aborted.");
        return;
      }

      CodeGeneratorStandalone codeGeneratorStandalone = new CodeGeneratorStandalone(typeSystemReader, generateDirectory,
          schemaDirectory, extensionsToGenerate, searchForDomainInClasspath);
      codeGeneratorStandalone.doExecutePojoGeneration();
      // Registered as both a main and a test compile source root, so the later compile phases pick
      // up the generated files.
      getProject().addCompileSourceRoot(getGenerateDirectory().getPath());

      getProject().addTestCompileSourceRoot(getGenerateDirectory().getPath());
    } finally {
      // ctx stays null when context creation threw.
      if (ctx != null) {
        ctx.close();
      }
      // Restored before the project loader is closed, so the thread never keeps a closed loader.
      Thread.currentThread().setContextClassLoader(previousLoader);
      if (projectLoader instanceof URLClassLoader) {
        try {
          ((URLClassLoader) projectLoader).close();
        } catch (IOException e) {
          // A failed close only logs a warning and does not fail the goal.
          getLog().warn(e);
        }
      }
    }
  }

  private ClassLoader getProjectRuntimeClassLoader() throws MojoExecutionException {

    // Used as a string prefix to recognise the project's own output entries, e.g.
    // /p/target/classes under /p/target.
    String buildDir = getBuildDirectory().getPath();

    List<URL> classpathURLs = new LinkedList<>();
    try {

      if (getAdditionalClasspathElements() != null) {
        for (String element : getAdditionalClasspathElements()) {
          getLog().info("Additional Classpath Element: " + element);
          // Path.toUri yields an absolute URI, so relative entries resolve against the working
          // directory. Additional elements are added before the runtime entries.
          classpathURLs.add(Paths.get(element).toUri().toURL());
        }
      }

      List<String> runtimeClasspathElements = getProject().getRuntimeClasspathElements();
      for (String element : runtimeClasspathElements) {

        // skip the project's own build output
        if (!element.startsWith(buildDir)) {
          classpathURLs.add(new File(element).toURI().toURL());
        }
      }
      // The plugin's own loader is the parent, so Spring and the type-system classes resolve from
      // the plugin first, and project entries fill in the rest.
      return new URLClassLoader(classpathURLs.toArray(new URL[classpathURLs.size()]), this.getClass().getClassLoader());
    } catch (Exception e) {
      // Any failure, including dependency resolution or a malformed URL, is logged and wrapped so
      // that Maven reports the goal as failed.
      getLog().error(e);
      throw new MojoExecutionException("Could not retrieve runtime classloader", e);
    }

  }

  /**
   * The setters let callers configure the goal without Maven parameter injection.
   */
  public void setProject(final MavenProject project) {

    this.project = project;
  }

  public void setGenerateDirectory(final File generateDirectory) {

    this.generateDirectory = generateDirectory;
  }

  public void setBuildDirectory(final File buildDirectory) {

    this.buildDirectory = buildDirectory;
  }

  public void setExtensionsToGenerate(final List<String> extensionsToGenerate) {

    this.extensionsToGenerate = extensionsToGenerate;
  }

  public void setSchemaDirectory(final File schemaDirectory) {

    this.schemaDirectory = schemaDirectory;
  }

  public void setAdditionalClasspathElements(final String[] additionalClasspathElements) {

    this.additionalClasspathElements = additionalClasspathElements;
  }

  private MavenProject getProject() {

    return this.project;
  }

  private File getGenerateDirectory() {

    return this.generateDirectory;
  }

  private File getBuildDirectory() {

    return this.buildDirectory;
  }

  private File getSchemaDirectory() {

    return this.schemaDirectory;
  }

  private List<String> getExtensionsToGenerate() {

    return this.extensionsToGenerate;
  }

  private String[] getAdditionalClasspathElements() {

    return this.additionalClasspathElements;
  }

}
