package com.calvitro.kernel.codegenerator;

import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Goal which creates Java source files for the hybris managed objects definition constained in the items.xml files found into the
 * specified extension directories.
 * 
 * @goal generate
 * 
 * @phase generate-sources
 * 
 * @requiresDependencyResolution compile
 * 
 */
public class CodeGeneratorMojo extends AbstractMojo {
  private static final Logger logger = LoggerFactory.getLogger(CodeGeneratorMojo.class);
  private static final String DOMAIN_XML_PATTERN = "/META-INF/*-domain.xml";

  /**
   * The maven project. This parameter is populated by default with the current project.
   * 
   * @parameter default-value="${project}"
   * @required
   * @readonly
   */
  private MavenProject project;

  /**
   * generateDirectory. Specifies the output location for generated sources. (By default this is set to
   * <tt>target/generated-sources/codegen</tt> in current project build directory defined by the <b>project.build.directory</b> Maven
   * property). Note that this is also added to the maven compile list.
   * 
   * @parameter property="generate.dir" default-value="${project.build.directory}/generated-sources/codegen"
   * @optional
   */
  private File generateDirectory;

  /**
   * buildDirectory. Specifies the target location for build. (By default this is set to <tt>target</tt> in current project build
   * directory defined by the <b>project.build.directory</b> Maven property).
   * 
   * @parameter default-value="${project.build.directory}"
   * @required
   */
  private File buildDirectory;

  /**
   * schemaDirectory. Specifies the location root folder to scan to find his <b>domain.xml</b> schema (definition) files used by the
   * tool to generate the java classes.
   * 
   * @parameter property="generate.schemaDir"
   * @optional
   */
  private File schemaDirectory;

  /**
   * extensions. Specifies the list of extension names (see extension.xml file) for which the plugin will generate java source
   * files. If this list is left blank source files for ALL the extensions found into the schemaDirectory tree will be generated.
   * The generation of source will have place only for the extensions mentioned into the list (specified using comma or semicolon
   * separated list of names). If there are not extensions in the plugin configured list, this plugin will consider by deafult all
   * the extensions be generated.
   * 
   * @parameter property="generate.extensions"
   * @optional
   */
  private List extensions;

  /**
   * searchForDomainInClasspath. Specifies if additionally domain.xml files are scanned for in the whole classpath.
   * 
   * @parameter default-value="false"
   */
  private boolean searchForDomainInClasspath;

  /**
   * generateJpaEntities. Specifies whether JPA entities should be generated in addition for each types.
   * 
   * @parameter default-value="false"
   */
  private boolean generateJpaEntities;

  /**
   * jpaQuoteReservedWords. Specifies whether database reserved words are escaped via hibernate.
   * 
   * @parameter default-value="false"
   */
  private boolean jpaQuoteReservedWords;

  /**
   * jpaVersionedEntities. Marks all JPA entities as versioned.
   * 
   * @parameter default-value="false"
   */
  private boolean jpaVersionedEntities;

  /**
   * additionalClasspathElements. Allows you to add additional classpath elements.
   * 
   * @parameter default-value="some/absolute/path/example"
   */
  private String[] additionalClasspathElements;

  /**
   * Returns quietly without failing the build when schemaDirectory is missing or the output
   * directory can't be created. The thread's context class loader is put back on return.
   */
  public void execute() throws MojoExecutionException, MojoFailureException {
    ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader projectLoader = getProjectRuntimeClassLoader();
    Thread.currentThread().setContextClassLoader(projectLoader);
    // spring configuration resides on the project classpath, so it must have been set first to be able find the spring.xml file.
    getLog().info("Generating source files for hybris managed objects...");
    ClassPathXmlApplicationContext ctx = null;
    try {
      ctx = new ClassPathXmlApplicationContext("/META-INF/typesystem-spring.xml");

      ClassPathTypeSystemReader typeSystemReader = ctx.getBean(ClassPathTypeSystemReader.class);

      getLog().info("schemaDirectory = " + getSchemaDirectory());
      getLog().info("generateDirectory = " + getGenerateDirectory());
      // Prints "none" when no extensions were configured.
      getLog().info("extensions = " + ArrayUtils.toString(extensions, "none"));

      // a schemaDirectory is required to look for domain files
      if (getSchemaDirectory() == null) {
        getLog().error("schemaDirectory not specified - code generation aborted.");
        return;
      } else {
        if (!getGenerateDirectory().exists()) {
          if (!getGenerateDirectory().mkdirs()) {
            getLog().error("cannot create generateDirectory " + getGenerateDirectory() + " - code generation aborted.");
            return;
          }
        }

        // compare creation time between domain xml file(s) and java source files
        // Check Time stamps, if files exists in <generated-sources> then don't regenerate
        long timestamp1 = FileUtil.getNewestDomainFileTimestamp(getSchemaDirectory());
        long timestamp2 = FileUtil.getOldestJavaFileTimestamp(getGenerateDirectory());

        // Long.MAX_VALUE from the oldest-file lookup is treated as "nothing generated yet" and
        // always forces generation.
        if (timestamp2 != Long.MAX_VALUE && timestamp1 <= timestamp2) {
          getLog()
              .debug(
                  "Managed objects are newer than items.xml files. Generation aborted. If you need to regenerate managed objects touch one of the domain.xml file");
        } else {
          CodeGeneratorStandalone codeGeneratorStandalone = new CodeGeneratorStandalone(typeSystemReader, generateDirectory,
              schemaDirectory, extensions, searchForDomainInClasspath, generateJpaEntities, jpaQuoteReservedWords,
              jpaVersionedEntities);
          codeGeneratorStandalone.doExecute();
        }

        // Add to the main project the java generated sources.
        project.addCompileSourceRoot(getGenerateDirectory().getPath());
        project.addTestCompileSourceRoot(getGenerateDirectory().getPath());
      }
    } finally {
      if (ctx != null) {
        ctx.close();
      }
      Thread.currentThread().setContextClassLoader(previousLoader);
      if (projectLoader instanceof URLClassLoader) {
        try {
          ((URLClassLoader) projectLoader).close();
        } catch (IOException e) {
          getLog().warn(e);
        }
      }
    }
  }

  /**
   * Additional elements come first, so among this loader's URLs they are searched before the
   * project's runtime classpath.
   */
  private ClassLoader getProjectRuntimeClassLoader() throws MojoExecutionException {
    String buildDir = getBuildDirectory().getPath();
    List<URL> classpathURLs = new LinkedList<>();
    try {
      if (getAdditionalClasspathElements() != null) {
        for (String element : getAdditionalClasspathElements()) {
          getLog().info("Additional Classpath Element: " + element);
          // Relative entries are resolved against the process working directory.
          classpathURLs.add(Paths.get(element).toUri().toURL());
        }
      }
      for (String element : getProject().getRuntimeClasspathElements()) {
        // Plain string-prefix test. It leaves out the project's own build output, and also any
        // sibling path that merely starts with the same text, e.g. "target2" beside "target".
        if (!element.startsWith(buildDir)) {
          classpathURLs.add(new File(element).toURI().toURL());
        }
      }
      // The plugin's own loader is the parent, so with the usual parent-first delegation its
      // classes take precedence over the project's.
      return new URLClassLoader(classpathURLs.toArray(new URL[classpathURLs.size()]), this.getClass().getClassLoader());
    } catch (Exception e) {
      // Any failure, including a malformed path or URL, ends the goal with MojoExecutionException.
      getLog().error(e);
      throw new MojoExecutionException("Could not retrieve runtime classloader", e);
    }
  }

  /**
   * @param project the project to set
   */
  public void setProject(MavenProject project) {
    this.project = project;
  }

  /**
   * @param generateDirectory the path of the generated code to set
   */
  public void setGenerateDirectory(File generateDirectory) {
    this.generateDirectory = generateDirectory;
  }

  /**
   * @param buildDirectory the path of the build directory to set
   */
  public void setBuildDirectory(File buildDirectory) {
    this.buildDirectory = buildDirectory;
  }

  /**
   * @param extensions the extensions to set
   */
  public void setExtensions(List extensions) {
    this.extensions = extensions;
    logger.info("Setting extensions: [" + ArrayUtils.toString(extensions, "none") + "]");
  }

  /**
   * @param schemaDirectory the root folder to scan for domain files
   */
  public void setSchemaDirectory(File schemaDirectory) {
    this.schemaDirectory = schemaDirectory;
  }

  /**
   * @param additionalClasspathElements the additional classpath elements which should be added to the runtime
   */
  public void setAdditionalClasspathElements(String[] additionalClasspathElements) {
    this.additionalClasspathElements = additionalClasspathElements;
  }

  /**
   * @return the project
   */
  private MavenProject getProject() {
    return project;
  }

  /**
   * @return the generateDirectory
   */
  private File getGenerateDirectory() {
    return generateDirectory;
  }

  /**
   * @return the buildDirectory
   */
  private File getBuildDirectory() {
    return buildDirectory;
  }

  /**
   * @return the schemaDirectory
   */
  private File getSchemaDirectory() {
    return schemaDirectory;
  }

  /**
   * @return the extensions
   */
  private List getExtensions() {
    return extensions;
  }

  /**
   * @return the additional classpath elements
   */
  private String[] getAdditionalClasspathElements() {
    return additionalClasspathElements;
  }

  public void setSearchForDomainInClasspath(boolean searchForDomainInClasspath) {
    this.searchForDomainInClasspath = searchForDomainInClasspath;
  }

  public void setGenerateJpaEntities(boolean generateJpaEntities) {

    this.generateJpaEntities = generateJpaEntities;
  }

  public void setJpaQuoteReservedWords(boolean jpaQuoteReservedWords) {
    this.jpaQuoteReservedWords = jpaQuoteReservedWords;
  }

  public void setJpaVersionedEntities(boolean jpaVersionedEntities) {
    this.jpaVersionedEntities = jpaVersionedEntities;
  }
}
