package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for indexAttributeType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "indexAttributeType")
public class IndexAttributeType {

	/**
	 * Normalized on read, so "a\nb" is read as "a b".
	 */
	@XmlAttribute(name = "name", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String name;

	/**
	 * Not normalized and has no default. getOrder returns null when the attribute is absent.
	 */
	@XmlAttribute(name = "order")
	protected String order;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(final String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the order property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOrder() {
		return order;
	}

	/**
	 * Sets the value of the order property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setOrder(final String value) {
		this.order = value;
	}

}
