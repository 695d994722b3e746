/*
 * Names the loadProjectData operation for the base mojo, which calls it reflectively with the
 * tenant name as its only argument.
 */
package com.calvitro.kernel.initapp.mvn.plugin;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Loads project data for the given tenant
 */
@Mojo(name = "load-project-data", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class LoadProjectDataMojo extends AbstractInitAppMojo {

	@Parameter(property = "initapp.tenantName", required = true)
	private String tenantName;

	@Override
	protected String getMethodName() {
		return "loadProjectData";
	}

	@Override
	protected Class[] getMethodSignature() {
		// Must stay in step with getMethodParameters: one String type for the one tenant name
		// value.
		return new Class[] {String.class};
	}

	@Override
	protected Object[] getMethodParameters() {
		return new Object[] {tenantName};
	}

}
