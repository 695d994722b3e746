package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for valuetypesType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="valuetypesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}valuetype" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valuetypesType", propOrder = { "valuetype" })
public class ValuetypesType {

	// Each item binds to a valuetype element, in list order. The schema requires at least one,
	// which only validation enforces; an empty list writes an empty valuetypes element.
	protected List<ValuetypeType> valuetype;

	/**
	 * Gets the value of the valuetype property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the valuetype property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getValuetype().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ValuetypeType }
	 * 
	 * 
	 */
	public List<ValuetypeType> getValuetype() {
		// There is no setter, so replacing the whole list means clearing and refilling the one
		// returned here.
		if (valuetype == null) {
			valuetype = new ArrayList<ValuetypeType>();
		}
		return this.valuetype;
	}

}
