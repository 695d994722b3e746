/*
 * A plain JAXB bean: groupId, artifactId and version are each read and written through their
 * getter and setter pair.
 */
package com.calvitro.kernel.initapp.dtos;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Carries the version of the running application, bound under the XML root element "status".
 */
@XmlRootElement(name = "status")
public class StatusDto {

	private String groupId;
	private String artifactId;
	private String version;

	/**
	 * The element names are set on the getters, so JAXB binds through the properties. A field left
	 * null gets no element in the output.
	 */
	@XmlElement(name = "groupId")
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(final String groupId) {
		this.groupId = groupId;
	}

	@XmlElement(name = "artifactId")
	public String getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(final String artifactId) {
		this.artifactId = artifactId;
	}

	@XmlElement(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

}
