/*
 * Maps a resourceURL XML element through JAXB onto a bean holding a URL, a tenant name and two
 * boolean flags, each bound to a child element of the same name.
 */
package com.calvitro.kernel.initapp.dtos;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resourceURL")
public class ResourceURL {

	private boolean incremental;
	private boolean ignoreErrors;
	private String url;
	private String tenant;

	@XmlElement(name = "ignoreErrors")
	public boolean isIgnoreErrors() {
		return ignoreErrors;
	}

	@XmlElement(name = "incremental")
	public boolean isIncremental() {
		return incremental;
	}

	@XmlElement(name = "url")
	public String getUrl() {
		return url;
	}

	public void setIncremental(final boolean incremental) {
		this.incremental = incremental;
	}

	public void setIgnoreErrors(final boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getTenant() {
		return tenant;
	}

	/**
	 * The tenant binding sits on the setter rather than the getter; JAXB accepts either half of
	 * the property pair.
	 */
	@XmlElement(name = "tenant")
	public void setTenant(final String tenant) {
		this.tenant = tenant;
	}

}
