package com.calvitro.kernel.typesystem.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for managedObjectPersistenceType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managedObjectPersistenceType", propOrder = { "index" })
public class ManagedObjectPersistenceType {

	// Created lazily in getIndex, so it is null until that first access or until JAXB adds an
	// item.
	protected List<IndexType> index;

	// Optional and normalized. getName returns null when the attribute is absent.
	@XmlAttribute(name = "name")
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	protected String name;

	@XmlAttribute(name = "cacheable")
	protected Boolean cacheable;

	@XmlAttribute(name = "partOfOnly")
	protected Boolean partOfOnly;

	/**
	 * Gets the value of the index property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the index property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getIndex().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link IndexType }
	 * 
	 * 
	 */
	public List<IndexType> getIndex() {
		// Never returns null. The list is live, and callers add to it directly.
		if (index == null) {
			index = new ArrayList<>();
		}
		return this.index;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value allowed object is {@link String }
	 * 
	 */
	public void setName(final String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the cacheable property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isCacheable() {
		// An absent cacheable attribute reads as false.
		if (cacheable == null) {
			return false;
		}
		else {
			return cacheable;
		}
	}

	/**
	 * Sets the value of the cacheable property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setCacheable(final Boolean value) {
		this.cacheable = value;
	}

	/**
	 * Gets the value of the partOfOnly property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isPartOfOnly() {
		// An absent partOfOnly attribute reads as false. setPartOfOnly(null) restores that
		// default.
		if (partOfOnly == null) {
			return false;
		}
		else {
			return partOfOnly;
		}
	}

	/**
	 * Sets the value of the partOfOnly property.
	 * 
	 * @param value allowed object is {@link Boolean }
	 * 
	 */
	public void setPartOfOnly(final Boolean value) {
		this.partOfOnly = value;
	}

}
