package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for constraint complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "constraint")
public class Constraint {

	/**
	 * The underscore avoids the Java keyword. The XML attribute is still "package".
	 */
	@XmlAttribute(name = "package")
	protected String _package;

	/**
	 * Normalized, so tabs and line breaks become spaces. values is kept as read.
	 */
	@XmlAttribute(name = "type")
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String type;

	@XmlAttribute(name = "values")
	protected String values;

	/**
	 * Gets the value of the package property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPackage() {
		// When the attribute is absent, or after setPackage(null), this falls back to
		// javax.validation.constraints, so it never returns null.
		if (_package == null) {
			return "javax.validation.constraints"; //$NON-NLS-1$
		}
		else {
			return _package;
		}
	}

	/**
	 * Sets the value of the package property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setPackage(final String value) {
		this._package = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setType(final String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the values property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValues() {
		return values;
	}

	/**
	 * Sets the value of the values property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setValues(final String value) {
		this.values = value;
	}

}
