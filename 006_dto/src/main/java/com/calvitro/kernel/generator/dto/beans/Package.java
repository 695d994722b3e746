package com.calvitro.kernel.generator.dto.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Shadows java.lang.Package by simple name within this package.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Package", propOrder = {
    "bean",
    "_enum"
})
public class Package
    extends Name
{

    // Beans grouped under one named package element. Marshalling writes all bean elements before
    // any enum element, following propOrder.
    @XmlElement(required = true, type = Bean.class)
    protected List<Bean> bean;
    @XmlElement(name = "enum", type = Enum.class)
    protected List<Enum> _enum;

    /**
     * Gets the value of the bean property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bean property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBean().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Bean }
     * 
     * 
     */
    public List<Bean> getBean() {
        // Lazily created, so this returns an empty list rather than null.
        if (bean == null) {
            bean = new ArrayList<>();
        }
        return this.bean;
    }

    /**
     * Gets the value of the enum property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the enum property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEnum().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Enum }
     * 
     * 
     */
    public List<Enum> getEnum() {
        // Same lazy creation as getBean, never null.
        if (_enum == null) {
            _enum = new ArrayList<>();
        }
        return this._enum;
    }

}
