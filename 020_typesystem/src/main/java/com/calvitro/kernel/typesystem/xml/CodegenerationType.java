package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for codegenerationType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "codegenerationType")
public class CodegenerationType {

	/**
	 * Has no default. isGenerate returns null when the attribute is absent.
	 */
	@XmlAttribute(name = "generate")
	protected Boolean generate;

	/**
	 * Named clazz because class is a Java keyword. The XML name stays "class".
	 */
	@XmlAttribute(name = "class")
	protected String clazz;

	/**
	 * Gets the value of the generate property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isGenerate() {
		return generate;
	}

	/**
	 * Sets the value of the generate property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setGenerate(final Boolean value) {
		this.generate = value;
	}

	/**
	 * Gets the value of the clazz property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * Sets the value of the clazz property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setClazz(final String value) {
		this.clazz = value;
	}

}
