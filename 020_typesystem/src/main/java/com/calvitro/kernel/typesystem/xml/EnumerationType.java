package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for enumerationType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationType", propOrder = {})
public class EnumerationType {

	// The empty propOrder lets description, codegeneration and values appear in any order. Each
	// one is null when absent.
	protected String description;

	protected CodegenerationType codegeneration;

	protected EnumerationvaluesType values;

	// Normalized on read, so tabs and line breaks in the code become spaces.
	@XmlAttribute(name = "code", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String code;

	// Has no default in the field. isMixin maps null to false, but marshalling writes only the raw
	// field.
	@XmlAttribute(name = "mixin")
	protected Boolean mixin;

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
	 * @param value allowed object is {@link CodegenerationType }
	 * 
	 */
	public void setCodegeneration(final CodegenerationType value) {
		this.codegeneration = value;
	}

	/**
	 * Gets the value of the values property.
	 * 
	 * @return possible object is {@link EnumerationvaluesType }
	 * 
	 */
	public EnumerationvaluesType getValues() {
		return values;
	}

	/**
	 * Sets the value of the values property.
	 * 
	 * @param value allowed object is {@link EnumerationvaluesType }
	 * 
	 */
	public void setValues(final EnumerationvaluesType value) {
		this.values = value;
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

	/**
	 * Gets the value of the mixin property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isMixin() {
		// An absent attribute reads as false. ManagedobjectType.isMixin instead returns null.
		if (mixin == null) {
			return false;
		}
		else {
			return mixin;
		}
	}

	/**
	 * Sets the value of the mixin property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setMixin(final Boolean value) {
		this.mixin = value;
	}

}
