/*
 * Implements the Maven "dto" goal, which generates source files from the schema directory into the
 * generate directory and adds that directory to the project's compile source roots. Before
 * generating, it puts a class loader over the project's direct dependency jars in place as the
 * thread's context loader. Afterwards it restores the earlier loader. addCompileClasspath must run
 * before the generator so that generation sees those jars. The finally block undoes that change
 * even when generation fails.
 */
package com.calvitro.kernel.generator.dto;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.annotation.Nullable;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "dto")
public class DtoMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}")
    private MavenProject project;

    @Parameter(property = "maven.hybris.generateDirectory", defaultValue = "${project.build.directory}/generated-sources/hybris")
    private File generateDirectory;

    @Parameter(defaultValue = "${project.build.directory}")
    private File buildDirectory;

    @Parameter(property = "maven.hybris.schemaDirectory", defaultValue = "src/main/resources")
    private File schemaDirectory;

    @Parameter(property = "localRepository")
    private ArtifactRepository localRepository;

    public void execute() throws MojoExecutionException {
        getLog().info("dto-generator");
        // Captured before addCompileClasspath replaces the context loader, so the finally block
        // can put it back.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        addCompileClasspath();
        // Read back right after installation. Comparing it with previous lets the finally block
        // close only a loader that this run created.
        ClassLoader installed = Thread.currentThread().getContextClassLoader();
        try {
            DtoGenerator dtoGenerator = new DtoGenerator(schemaDirectory, generateDirectory);
            // Each file name returned by lazyExecute is logged as it is iterated.
            for(String fileName : dtoGenerator.lazyExecute()) {
                getLog().info("generated:" + fileName);
            }
        } finally {
            // The old loader is restored before the new one is closed, so the thread is never left
            // with a closed loader as its context.
            Thread.currentThread().setContextClassLoader(previous);
            // Only a newly installed URLClassLoader is closed. A failure to close is logged as a
            // warning and does not fail the goal.
            if (installed != previous && installed instanceof URLClassLoader) {
                try {
                    ((URLClassLoader) installed).close();
                } catch (IOException e) {
                    getLog().warn(e);
                }
            }
        }
        // Reached only when generation threw nothing. It registers the output directory so that
        // the later compile step also compiles the generated sources.
        getProject().addCompileSourceRoot(getGenerateDirectory().getPath());
    }

    /**
     * Wraps the jar of every direct dependency artifact in a URLClassLoader whose parent is the
     * current context loader. Classes already visible keep resolving through the parent first. The
     * previous context loader is replaced for this thread; execute puts it back afterwards.
     */
    void addCompileClasspath() {
        Thread.currentThread().setContextClassLoader(URLClassLoader.newInstance(Iterables.toArray(Iterables.transform(project.getDependencyArtifacts(), new Function<Artifact, URL>() {
            @Nullable
            @Override
            public URL apply(@Nullable Artifact input) {
                URL result = null;
                try {
                    // The repository base directory and the artifact's repository-relative path
                    // are joined with "/". For example, base "repo" and path "g/a/1.0/a-1.0.jar"
                    // give a file URL for repo/g/a/1.0/a-1.0.jar.
                    result = new File(localRepository.getBasedir() + "/" + localRepository.pathOf(input)).toURI().toURL();
                } catch (MalformedURLException e) {
                    // propagate always throws, wrapping the checked exception in a
                    // RuntimeException, so a failed conversion never reaches the return with a
                    // null URL.
                    Throwables.propagate(e);
                }
                return result;
            }
        }), URL.class), Thread.currentThread().getContextClassLoader()));
    }

    public void setProject(MavenProject project) {
        this.project = project;
    }

    public void setGenerateDirectory(File generateDirectory) {
        this.generateDirectory = generateDirectory;
    }

    public void setBuildDirectory(File buildDirectory) {
        this.buildDirectory = buildDirectory;
    }

    public void setSchemaDirectory(File schemaDirectory) {
        this.schemaDirectory = schemaDirectory;
    }

    private MavenProject getProject() {
        return project;
    }

    private File getGenerateDirectory() {
        return generateDirectory;
    }

    private File getBuildDirectory() {
        return buildDirectory;
    }

    private File getSchemaDirectory() {
        return schemaDirectory;
    }

    public ArtifactRepository getLocalRepository() {
        return localRepository;
    }

    public void setLocalRepository(ArtifactRepository localRepository) {
        this.localRepository = localRepository;
    }
}
