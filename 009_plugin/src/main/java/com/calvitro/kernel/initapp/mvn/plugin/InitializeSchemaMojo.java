/*
 * Names the initializeSchema operation for the base mojo and supplies a tenant name and two flags,
 * which the base class passes to it reflectively in this order.
 */
package com.calvitro.kernel.initapp.mvn.plugin;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Initializes the schema for the given tenant
 */
@Mojo(name = "initialize-schema", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class InitializeSchemaMojo extends AbstractInitAppMojo {

	/**
	 * Required, so Maven stops before execute runs if no tenant is set.
	 */
	@Parameter(property = "initapp.tenantName", required = true)
	private String tenantName;

	@Parameter(property = "initapp.loadProjectData", defaultValue = "false")
	private boolean loadProjectData;

	@Parameter(property = "initapp.dropAndCreate", defaultValue = "false")
	private boolean dropAndCreate;

	@Override
	protected String getMethodName() {
		return "initializeSchema";
	}

	@Override
	protected Class[] getMethodSignature() {
		// These primitive boolean types must match the target method, and Method.invoke unboxes
		// the Boolean values given in getMethodParameters.
		return new Class[] {String.class, boolean.class, boolean.class};
	}

	@Override
	protected Object[] getMethodParameters() {
		return new Object[] {tenantName, loadProjectData, dropAndCreate};
	}

}
