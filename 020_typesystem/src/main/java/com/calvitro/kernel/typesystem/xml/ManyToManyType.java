package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for manyToManyType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "manyToManyType")
public class ManyToManyType {

	/**
	 * Both attributes are optional and normalized on read. Each one is null when absent.
	 */
	@XmlAttribute(name = "mappedBy")
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String mappedBy;

	@XmlAttribute(name = "counterpart")
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String counterpart;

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
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setMappedBy(final String value) {
		this.mappedBy = value;
	}

	/**
	 * Gets the value of the counterpart property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCounterpart() {
		return counterpart;
	}

	/**
	 * Sets the value of the counterpart property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setCounterpart(final String value) {
		this.counterpart = value;
	}

}
