package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for constraints complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "constraints", propOrder = {"constraint"})
public class Constraints {

	// Created lazily in getConstraint, so a constraints element with no children still reads as an
	// empty list.
	@XmlElement(required = true)
	protected List<Constraint> constraint;

	/**
	 * Gets the value of the constraint property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the constraint property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getConstraint().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Constraint }
	 * 
	 * 
	 */
	public List<Constraint> getConstraint() {
		// Never returns null. Callers add items to this same list.
		if (constraint == null) {
			constraint = new ArrayList<>();
		}
		return this.constraint;
	}

}
