package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}enumerations" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}valuetypes" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}managedobjects" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="package" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "enumerations", "valuetypes", "managedobjects" })
@XmlRootElement(name = "types")
public class Types {

	// These lists map to repeated enumerations, valuetypes and managedobjects elements; propOrder
	// requires all enumerations first, then valuetypes, then managedobjects. Each may occur zero
	// times, so any field can be null after unmarshal until its getter runs.
	protected List<EnumerationsType> enumerations;
	protected List<ValuetypesType> valuetypes;
	protected List<ManagedobjectsType> managedobjects;
	// The underscore is needed because package is a Java keyword; the XML attribute name stays
	// "package". It is optional and has no default, so getPackage returns null when it is absent.
	@XmlAttribute(name = "package")
	protected String _package;

	/**
	 * Gets the value of the enumerations property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the enumerations property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getEnumerations().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link EnumerationsType }
	 * 
	 * 
	 */
	public List<EnumerationsType> getEnumerations() {
		// Lazy creation keeps the getter from returning null; with no setter, callers add, remove
		// or replace items through the returned list.
		if (enumerations == null) {
			enumerations = new ArrayList<EnumerationsType>();
		}
		return this.enumerations;
	}

	/**
	 * Gets the value of the valuetypes property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the valuetypes property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getValuetypes().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ValuetypesType }
	 * 
	 * 
	 */
	public List<ValuetypesType> getValuetypes() {
		if (valuetypes == null) {
			valuetypes = new ArrayList<ValuetypesType>();
		}
		return this.valuetypes;
	}

	/**
	 * Gets the value of the managedobjects property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the managedobjects property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getManagedobjects().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ManagedobjectsType }
	 * 
	 * 
	 */
	public List<ManagedobjectsType> getManagedobjects() {
		if (managedobjects == null) {
			managedobjects = new ArrayList<ManagedobjectsType>();
		}
		return this.managedobjects;
	}

	/**
	 * Gets the value of the package property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPackage() {
		return _package;
	}

	/**
	 * Sets the value of the package property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPackage(String value) {
		this._package = value;
	}

}
