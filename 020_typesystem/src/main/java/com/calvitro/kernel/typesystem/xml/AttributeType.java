package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for attributeType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attributeType", propOrder = {})
public class AttributeType {

	// Fields are bound directly, and the empty propOrder lets these child elements appear in any
	// order. Any element that is absent stays null.
	protected RelationType relation;

	protected ModifiersType modifiers;

	protected String defaultvalue;

	protected String description;

	protected AttributePersistenceType persistence;

	protected Constraints constraints;

	// On unmarshalling, the adapter turns each tab, CR and LF into a space without trimming, so
	// "a\tb" is read as "a b".
	@XmlAttribute(name = "name", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String name;

	// Unlike name, type is not normalized, so whitespace is kept exactly as read.
	@XmlAttribute(name = "type", required = true)
	protected String type;

	// Has no default. isLocalized returns null when the attribute is absent, so unboxing it to
	// boolean can throw.
	@XmlAttribute(name = "localized")
	protected Boolean localized;

	// JAXB binds this field directly, so the false default applied in isDeprecated is never
	// written back on marshalling.
	@XmlAttribute(name = "deprecated")
	protected Boolean deprecated;

	/**
	 * Gets the value of the relation property.
	 * 
	 * @return possible object is {@link RelationType }
	 * 
	 */
	public RelationType getRelation() {
		return relation;
	}

	/**
	 * Sets the value of the relation property.
	 * 
	 * @param value allowed object is {@link RelationType }
	 * 
	 */
	public void setRelation(final RelationType value) {
		this.relation = value;
	}

	/**
	 * Gets the value of the modifiers property.
	 * 
	 * @return possible object is {@link ModifiersType }
	 * 
	 */
	public ModifiersType getModifiers() {
		return modifiers;
	}

	/**
	 * Sets the value of the modifiers property.
	 * 
	 * @param value allowed object is {@link ModifiersType }
	 * 
	 */
	public void setModifiers(final ModifiersType value) {
		this.modifiers = value;
	}

	/**
	 * Gets the value of the defaultvalue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDefaultvalue() {
		return defaultvalue;
	}

	/**
	 * Sets the value of the defaultvalue property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setDefaultvalue(final String value) {
		this.defaultvalue = value;
	}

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
	 * Gets the value of the persistence property.
	 * 
	 * @return possible object is {@link AttributePersistenceType }
	 * 
	 */
	public AttributePersistenceType getPersistence() {
		return persistence;
	}

	/**
	 * Sets the value of the persistence property.
	 * 
	 * @param value allowed object is {@link AttributePersistenceType }
	 * 
	 */
	public void setPersistence(final AttributePersistenceType value) {
		this.persistence = value;
	}

	/**
	 * Gets the value of the constraints property.
	 * 
	 * @return possible object is {@link Constraints }
	 * 
	 */
	public Constraints getConstraints() {
		return constraints;
	}

	/**
	 * Sets the value of the constraints property.
	 * 
	 * @param value allowed object is {@link Constraints }
	 * 
	 */
	public void setConstraints(final Constraints value) {
		this.constraints = value;
	}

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
	 * Gets the value of the localized property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isLocalized() {
		// May be null, unlike isDeprecated.
		return localized;
	}

	/**
	 * Sets the value of the localized property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setLocalized(final Boolean value) {
		this.localized = value;
	}

	/**
	 * Gets the value of the deprecated property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isDeprecated() {
		// An absent attribute reads as false. setDeprecated(null) restores that default.
		if (deprecated == null) {
			return false;
		}
		else {
			return deprecated;
		}
	}

	/**
	 * Sets the value of the deprecated property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setDeprecated(final Boolean value) {
		this.deprecated = value;
	}

}
