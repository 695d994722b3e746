package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for relationType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="relationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}one2many" minOccurs="0"/>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}many2many" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relationType", propOrder = { "one2Many", "many2Many" })
public class RelationType {

	// The XML names are fixed here, so the fields can be renamed without changing the document,
	// but propOrder lists field names and must change with them. Both elements are optional; when
	// both appear, one2many must come first.
	@XmlElement(name = "one2many")
	protected RelationMappingType one2Many;
	@XmlElement(name = "many2many")
	protected ManyToManyType many2Many;

	/**
	 * Gets the value of the one2Many property.
	 * 
	 * @return possible object is {@link RelationMappingType }
	 * 
	 */
	public RelationMappingType getOne2Many() {
		return one2Many;
	}

	/**
	 * Sets the value of the one2Many property.
	 * 
	 * @param value
	 *            allowed object is {@link RelationMappingType }
	 * 
	 */
	public void setOne2Many(RelationMappingType value) {
		// Passing null drops the element on marshal; the two fields are independent, so a relation
		// may carry both, either or neither.
		this.one2Many = value;
	}

	/**
	 * Gets the value of the many2Many property.
	 * 
	 * @return possible object is {@link ManyToManyType }
	 * 
	 */
	public ManyToManyType getMany2Many() {
		return many2Many;
	}

	/**
	 * Sets the value of the many2Many property.
	 * 
	 * @param value
	 *            allowed object is {@link ManyToManyType }
	 * 
	 */
	public void setMany2Many(ManyToManyType value) {
		this.many2Many = value;
	}

}
