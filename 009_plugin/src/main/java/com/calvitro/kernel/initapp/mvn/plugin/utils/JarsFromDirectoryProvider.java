/*
 * Lists the files directly inside one directory whose names end in .jar, and names each element by
 * its file name.
 */
package com.calvitro.kernel.initapp.mvn.plugin.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class JarsFromDirectoryProvider implements ClasspathElementProvider {

	private final File rootDirectory;

	public JarsFromDirectoryProvider(File rootDirectory) {
		this.rootDirectory = rootDirectory;
	}

	@Override
	public Collection<ClasspathElement> getElements() {
		String[] allJarsInDirectory = rootDirectory.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		Set<ClasspathElement> libDirJars = new HashSet<>();

		// File.list returns null when the path is not a directory or cannot be read, so a missing
		// WEB-INF/lib gives an empty set.
		if (allJarsInDirectory != null) {
			for (String jarFile : allJarsInDirectory) {
				libDirJars.add(new ClasspathElement(jarFile, new File(rootDirectory, jarFile)));
			}
		}

		return libDirJars;
	}

}
