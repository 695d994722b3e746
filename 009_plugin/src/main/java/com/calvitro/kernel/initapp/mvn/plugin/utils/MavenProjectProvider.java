/*
 * Picks the project's resolved artifacts whose scope exactly equals the given one, and names each
 * by its jar file name.
 */
package com.calvitro.kernel.initapp.mvn.plugin.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.project.MavenProject;

public class MavenProjectProvider implements ClasspathElementProvider {

	private final MavenProject mavenProject;
	private final String scope;

	public MavenProjectProvider(MavenProject mavenProject, String scope) {
		this.mavenProject = mavenProject;
		this.scope = scope;
	}
	@Override
	public Collection<ClasspathElement> getElements() {
		Set<ClasspathElement> jarWithScopeFromPom = new HashSet<>();

		for (Object artifactObject : mavenProject.getArtifacts()) {
			Artifact artifact = (Artifact) artifactObject;
			String artifactScope = artifact.getScope();
			// Because equals is called on the configured scope, an artifact with a null scope
			// simply does not match.
			if (scope.equals(artifactScope)) {
				// The key is the bare file name, so ClasspathBuilder skips any later jar with the
				// same name.
				jarWithScopeFromPom.add(new ClasspathElement(artifact.getFile().getName(), artifact.getFile()));
			}
		}

		return jarWithScopeFromPom;
	}

}
