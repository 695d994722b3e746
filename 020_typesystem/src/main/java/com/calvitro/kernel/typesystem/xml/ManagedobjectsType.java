package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for managedobjectsType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managedobjectsType", propOrder = { "managedobject" })
public class ManagedobjectsType {

	protected List<ManagedobjectType> managedobject;

	/**
	 * Gets the value of the managedobject property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the managedobject property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getManagedobject().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ManagedobjectType }
	 * 
	 * 
	 */
	public List<ManagedobjectType> getManagedobject() {
		// Never returns null. An element with no managed objects yields an empty, mutable list
		// that is kept in this object.
		if (managedobject == null) {
			managedobject = new ArrayList<>();
		}
		return this.managedobject;
	}

}
