package com.calvitro.kernel.generator.dto.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every named element: package, bean, property and enum all carry the attribute "name".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Name")
@XmlSeeAlso({
    Annotation.class,
    Package.class,
    Enum.class
})
public class Name {

    // A dotted name adds package segments in front of the class name.
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

}
