/*
 * Merges classpath locations by name into an insertion-ordered map, with the classes directory
 * first. Lib jars are always stored, but a dependency is added only when its file name is not yet
 * a key, so a provided foo.jar is dropped if WEB-INF/lib already holds foo.jar.
 */
package com.calvitro.kernel.initapp.mvn.plugin.utils;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClasspathBuilder {

	/**
	 * This key does not end in .jar, and dependencies never replace existing keys, so the classes
	 * directory keeps its first place.
	 */
	private static final String WEB_INF_CLASSES = "_WEB-INF_CLASSES_";

	private final Map<String, File> classpathElements = new LinkedHashMap<>();

	private ClasspathBuilder(File classesDir) {
		classpathElements.put(WEB_INF_CLASSES, classesDir);
	}

	public static ClasspathBuilder withClassesDir(File classesDir) {
		return new ClasspathBuilder(classesDir);
	}

	public ClasspathBuilder withLibDir(JarsFromDirectoryProvider provider) {
		for (ClasspathElement entry : provider.getElements()) {
			classpathElements.put(entry.getName(), entry.getLocation());
		}
		return this;
	}

	public ClasspathBuilder withDependencies(MavenProjectProvider provider) {
		for (ClasspathElement entry : provider.getElements()) {
			if (!classpathElements.containsKey(entry.getName())) {
				classpathElements.put(entry.getName(), entry.getLocation());
			}
		}
		return this;
	}

	public Collection<File> build() {
		// A live view of the map in insertion order, so WEB-INF/classes comes before any jar.
		return classpathElements.values();
	}

}
