package com.calvitro.kernel.initapp.dtos;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Carries a set of aggregation class names, bound under the XML root element "listOfClassNames"
 * with one "classNames" element per name.
 */
@XmlRootElement(name = "listOfClassNames")
public class ListOfClassNamesDto {

	/**
	 * Starts empty, so an empty list does not come back as null.
	 */
	private Set<String> classNames = new HashSet<>();

	@XmlElement(name = "classNames")
	public Set<String> getClassNames() {
		return classNames;
	}

	public void setClassNames(final Set<String> classNames) {
		this.classNames = classNames;
	}

}
