package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for attributesType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attributesType", propOrder = { "attribute" })
public class AttributesType {

	protected List<AttributeType> attribute;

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
	 * {@link AttributeType }
	 * 
	 * 
	 */
	public List<AttributeType> getAttribute() {
		// Created on first access, so this never returns null. The returned list is the stored
		// one, and JAXB fills it as well.
		if (attribute == null) {
			attribute = new ArrayList<>();
		}
		return this.attribute;
	}

}
