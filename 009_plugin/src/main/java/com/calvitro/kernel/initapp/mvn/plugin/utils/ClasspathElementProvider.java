/*
 * Source of named classpath locations that ClasspathBuilder merges by name.
 */
package com.calvitro.kernel.initapp.mvn.plugin.utils;

import java.util.Collection;

public interface ClasspathElementProvider {
	Collection<ClasspathElement> getElements();
}
