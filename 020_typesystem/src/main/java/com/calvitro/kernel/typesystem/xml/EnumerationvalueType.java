package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for enumerationvalueType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationvalueType", propOrder = {"description"})
public class EnumerationvalueType {

	// description is the only child element, so it is the only entry in propOrder. code is an XML
	// attribute.
	protected String description;

	// Tabs, CR and LF in the code are read as spaces, but leading and trailing whitespace is kept.
	@XmlAttribute(name = "code", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String code;

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDescription(final String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the code property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the value of the code property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCode(final String value) {
		this.code = value;
	}

}
