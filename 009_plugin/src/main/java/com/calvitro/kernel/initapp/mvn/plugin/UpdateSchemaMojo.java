/*
 * Names the updateSchema operation, which the base mojo calls reflectively with no arguments.
 */
package com.calvitro.kernel.initapp.mvn.plugin;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Runs the schema update
 */
@Mojo(name = "update-schema", requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class UpdateSchemaMojo extends AbstractInitAppMojo {

	/**
	 * A Class[] is also an Object[], so this one empty array serves as both the signature and the
	 * argument list.
	 */
	private static final Class[] EMPTY_ARRAY = {};

	@Override
	protected String getMethodName() {
		return "updateSchema";
	}

	@Override
	protected Class[] getMethodSignature() {
		return EMPTY_ARRAY;
	}

	@Override
	protected Object[] getMethodParameters() {
		return EMPTY_ARRAY;
	}

}
