package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for relationMappingType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="relationMappingType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="mappedBy" use="required" type="{http://www.w3.org/2001/XMLSchema}normalizedString" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relationMappingType")
public class RelationMappingType {

	/**
	 * mappedBy passes through NormalizedStringAdapter, so tabs and line breaks in the XML value
	 * become spaces on read. RelationType uses this class for its one2many element. Without schema
	 * validation a missing mappedBy unmarshals as null.
	 */
	@XmlAttribute(name = "mappedBy", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String mappedBy;

	/**
	 * Gets the value of the mappedBy property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMappedBy() {
		return mappedBy;
	}

	/**
	 * Sets the value of the mappedBy property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMappedBy(String value) {
		this.mappedBy = value;
	}

}
