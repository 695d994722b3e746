package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for managedobjectType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managedobjectType", propOrder = {})
public class ManagedobjectType {

	// The empty propOrder lets these child elements appear in any order. Any element that is
	// absent leaves its field null, including attributes and persistence.
	protected String description;

	protected VersionAttributeType versionattribute;

	// Null when the attributes element is missing. Only once it is present does its getAttribute
	// return a non-null list.
	protected AttributesType attributes;

	protected PkType pk;

	protected CodegenerationType codegeneration;

	protected ManagedObjectPersistenceType persistence;

	protected TraitsType traits;

	@XmlAttribute(name = "code", required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String code;

	// The underscore names avoid Java keywords. The XML attributes are still "extends" and
	// "abstract".
	@XmlAttribute(name = "extends")
	protected String _extends;

	@XmlAttribute(name = "abstract")
	protected Boolean _abstract;

	// Unlike EnumerationType, mixin has no false default here, so isMixin may return null.
	@XmlAttribute(name = "mixin")
	protected Boolean mixin;

	// The only flag in this class with a default. isDeprecated maps null to false.
	@XmlAttribute(name = "deprecated")
	protected Boolean deprecated;

	// properties and tracked have no default, so their getters return null when the attribute is
	// absent.
	@XmlAttribute(name = "properties")
	protected Boolean properties;

	@XmlAttribute(name = "tracked")
	protected Boolean tracked;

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
	 * Gets the value of the versionattribute property.
	 * 
	 * @return possible object is {@link VersionAttributeType }
	 * 
	 */
	public VersionAttributeType getVersionattribute() {
		return versionattribute;
	}

	/**
	 * Sets the value of the versionattribute property.
	 * 
	 * @param value allowed object is {@link VersionAttributeType }
	 * 
	 */
	public void setVersionattribute(final VersionAttributeType value) {
		this.versionattribute = value;
	}

	/**
	 * Gets the value of the attributes property.
	 * 
	 * @return possible object is {@link AttributesType }
	 * 
	 */
	public AttributesType getAttributes() {
		return attributes;
	}

	/**
	 * Sets the value of the attributes property.
	 * 
	 * @param value allowed object is {@link AttributesType }
	 * 
	 */
	public void setAttributes(final AttributesType value) {
		this.attributes = value;
	}

	/**
	 * Gets the value of the pk property.
	 * 
	 * @return possible object is {@link PkType }
	 * 
	 */
	public PkType getPk() {
		return pk;
	}

	/**
	 * Sets the value of the pk property.
	 * 
	 * @param value allowed object is {@link PkType }
	 * 
	 */
	public void setPk(final PkType value) {
		this.pk = value;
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
	 * Gets the value of the persistence property.
	 * 
	 * @return possible object is {@link ManagedObjectPersistenceType }
	 * 
	 */
	public ManagedObjectPersistenceType getPersistence() {
		return persistence;
	}

	/**
	 * Sets the value of the persistence property.
	 * 
	 * @param value allowed object is {@link ManagedObjectPersistenceType }
	 * 
	 */
	public void setPersistence(final ManagedObjectPersistenceType value) {
		this.persistence = value;
	}

	/**
	 * Gets the value of the traits property.
	 * 
	 * @return possible object is {@link TraitsType }
	 * 
	 */
	public TraitsType getTraits() {
		return traits;
	}

	/**
	 * Sets the value of the traits property.
	 * 
	 * @param value allowed object is {@link TraitsType }
	 * 
	 */
	public void setTraits(final TraitsType value) {
		this.traits = value;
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
	 * Gets the value of the extends property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExtends() {
		return _extends;
	}

	/**
	 * Sets the value of the extends property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setExtends(final String value) {
		this._extends = value;
	}

	/**
	 * Gets the value of the abstract property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isAbstract() {
		// May be null. Unboxing it to boolean throws when the attribute is missing.
		return _abstract;
	}

	/**
	 * Sets the value of the abstract property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setAbstract(final Boolean value) {
		this._abstract = value;
	}

	/**
	 * Gets the value of the mixin property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isMixin() {
		// May be null. Check before unboxing.
		return mixin;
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

	/**
	 * Gets the value of the deprecated property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isDeprecated() {
		// An absent attribute reads as false, but the field stays null, so marshalling still omits
		// it.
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

	/**
	 * Gets the value of the properties property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isProperties() {
		// May be null when the attribute is absent.
		return properties;
	}

	/**
	 * Sets the value of the properties property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setProperties(final Boolean value) {
		this.properties = value;
	}

	/**
	 * Gets the value of the tracked property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isTracked() {
		// May be null when the attribute is absent.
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

}
