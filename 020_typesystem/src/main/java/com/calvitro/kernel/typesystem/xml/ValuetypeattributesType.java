package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for valuetypeattributesType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="valuetypeattributesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.calvitro.com/schema/ondemand/domain}attribute" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valuetypeattributesType", propOrder = { "attribute" })
public class ValuetypeattributesType {

	// Items bind to repeated attribute elements in the shared namespace. The schema asks for at
	// least one, but a present holder with an empty list marshals to an attributes element with no
	// children.
	protected List<ValuetypeattributeType> attribute;

	/**
	 * Gets the value of the attribute property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the attribute property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getAttribute().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ValuetypeattributeType }
	 * 
	 * 
	 */
	public List<ValuetypeattributeType> getAttribute() {
		// The getter never returns null, although the field is null after unmarshal when no
		// attribute children were present.
		if (attribute == null) {
			attribute = new ArrayList<ValuetypeattributeType>();
		}
		return this.attribute;
	}

}
