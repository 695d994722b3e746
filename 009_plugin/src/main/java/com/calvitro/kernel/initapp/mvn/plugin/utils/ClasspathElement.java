package com.calvitro.kernel.initapp.mvn.plugin.utils;

import java.io.File;

public class ClasspathElement {

	/**
	 * The jar's file name; ClasspathBuilder keys its entries by it.
	 */
	private final String name;
	private final File location;

	public ClasspathElement(String name, File location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public File getLocation() {
		return location;
	}

}
