package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for enumerationsType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationsType", propOrder = { "enumeration" })
public class EnumerationsType {

	protected List<EnumerationType> enumeration;

	/**
	 * Gets the value of the enumeration property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the enumeration property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getEnumeration().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link EnumerationType }
	 * 
	 * 
	 */
	public List<EnumerationType> getEnumeration() {
		// Never returns null. An element with no enumerations yields an empty list that is stored
		// in this object.
		if (enumeration == null) {
			enumeration = new ArrayList<>();
		}
		return this.enumeration;
	}

}
