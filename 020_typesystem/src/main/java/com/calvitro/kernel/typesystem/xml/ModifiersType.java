package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for modifiersType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modifiersType")
public class ModifiersType {

	/**
	 * None of these modifiers has a default. Every getter returns null when its attribute is
	 * absent, so unboxing one to boolean throws NullPointerException.
	 */
	@XmlAttribute(name = "mandatory")
	protected Boolean mandatory;

	/**
	 * The XML name is "partof" with a lowercase o, unlike partOfOnly in
	 * ManagedObjectPersistenceType.
	 */
	@XmlAttribute(name = "partof")
	protected Boolean partof;

	@XmlAttribute(name = "unique")
	protected Boolean unique;

	@XmlAttribute(name = "indexed")
	protected Boolean indexed;

	/**
	 * The underscore avoids the Java keyword. The XML attribute is still "final".
	 */
	@XmlAttribute(name = "final")
	protected Boolean _final;

	@XmlAttribute(name = "tracked")
	protected Boolean tracked;

	@XmlAttribute(name = "generated")
	protected Boolean generated;

	/**
	 * Gets the value of the mandatory property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isMandatory() {
		// Returns null, not false, when the attribute is absent.
		return mandatory;
	}

	/**
	 * Sets the value of the mandatory property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setMandatory(final Boolean value) {
		this.mandatory = value;
	}

	/**
	 * Gets the value of the partof property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isPartof() {
		return partof;
	}

	/**
	 * Sets the value of the partof property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setPartof(final Boolean value) {
		this.partof = value;
	}

	/**
	 * Gets the value of the unique property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isUnique() {
		return unique;
	}

	/**
	 * Sets the value of the unique property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setUnique(final Boolean value) {
		this.unique = value;
	}

	/**
	 * Gets the value of the indexed property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isIndexed() {
		return indexed;
	}

	/**
	 * Sets the value of the indexed property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setIndexed(final Boolean value) {
		this.indexed = value;
	}

	/**
	 * Gets the value of the final property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isFinal() {
		// Returns null when the attribute is absent.
		return _final;
	}

	/**
	 * Sets the value of the final property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setFinal(final Boolean value) {
		this._final = value;
	}

	/**
	 * Gets the value of the tracked property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isTracked() {
		return tracked;
	}

	/**
	 * Sets the value of the tracked property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setTracked(final Boolean value) {
		this.tracked = value;
	}

	/**
	 * Gets the value of the generated property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isGenerated() {
		// Returns null when the attribute is absent.
		return generated;
	}

	/**
	 * Sets the value of the generated property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setGenerated(final Boolean value) {
		this.generated = value;
	}

}
