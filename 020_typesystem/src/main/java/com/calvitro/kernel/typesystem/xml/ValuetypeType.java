package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for valuetypeType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="valuetypeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="attributes" type="{http://www.calvitro.com/schema/ondemand/domain}valuetypeattributesType" minOccurs="0"/>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}codegeneration" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="deprecated" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}normalizedString" />
 *       &lt;attribute name="mixin" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valuetypeType", propOrder = {})
public class ValuetypeType {

	// propOrder is empty because the schema uses xs:all: description, attributes and
	// codegeneration may appear in any order, each at most once. A new child field here needs no
	// propOrder entry.
	protected String description;
	protected ValuetypeattributesType attributes;
	protected CodegenerationType codegeneration;
	// code is the only required item; without schema validation a missing code unmarshals as null.
	// Tabs and line breaks in it become spaces.
	@XmlAttribute(name = "code", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String code;
	// Boolean rather than boolean so that an absent attribute stays null and is left out when
	// marshalling; the schema default of false is applied only by isMixin and isDeprecated.
	@XmlAttribute(name = "mixin")
	protected Boolean mixin;
	@XmlAttribute(name = "deprecated")
	protected Boolean deprecated;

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
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the attributes property.
	 * 
	 * @return possible object is {@link ValuetypeattributesType }
	 * 
	 */
	public ValuetypeattributesType getAttributes() {
		return attributes;
	}

	/**
	 * Sets the value of the attributes property.
	 * 
	 * @param value
	 *            allowed object is {@link ValuetypeattributesType }
	 * 
	 */
	public void setAttributes(ValuetypeattributesType value) {
		this.attributes = value;
	}

	/**
	 * Gets the value of the codegeneration property.
	 * 
	 * @return possible object is {@link CodegenerationType }
	 * 
	 */
	public CodegenerationType getCodegeneration() {
		return codegeneration;
	}

	/**
	 * Sets the value of the codegeneration property.
	 * 
	 * @param value
	 *            allowed object is {@link CodegenerationType }
	 * 
	 */
	public void setCodegeneration(CodegenerationType value) {
		this.codegeneration = value;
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
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCode(String value) {
		this.code = value;
	}

	/**
	 * Gets the value of the mixin property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isMixin() {
		// Null means the attribute was absent, which the schema defines as false; returning false
		// here keeps that default without writing it back to the field.
		if (mixin == null) {
			return false;
		} else {
			return mixin;
		}
	}

	/**
	 * Sets the value of the mixin property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setMixin(Boolean value) {
		// Passing null removes the attribute from the output while isMixin still reads false.
		this.mixin = value;
	}

	/**
	 * Gets the value of the deprecated property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isDeprecated() {
		if (deprecated == null) {
			return false;
		} else {
			return deprecated;
		}
	}

	/**
	 * Sets the value of the deprecated property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setDeprecated(Boolean value) {
		this.deprecated = value;
	}

}
