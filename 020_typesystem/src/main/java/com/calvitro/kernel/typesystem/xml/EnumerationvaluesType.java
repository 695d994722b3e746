package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for enumerationvaluesType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationvaluesType", propOrder = { "value" })
public class EnumerationvaluesType {

	protected List<EnumerationvalueType> value;

	/**
	 * Gets the value of the value property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the value property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getValue().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link EnumerationvalueType }
	 * 
	 * 
	 */
	public List<EnumerationvalueType> getValue() {
		// Created on first access and returned by reference, so changes made by callers are kept
		// in this object.
		if (value == null) {
			value = new ArrayList<>();
		}
		return this.value;
	}

}
