package com.calvitro.kernel.generator.dto.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One "property" element of a bean. Its annotations come from Annotation; the description is an element,
 * the rest are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {
    "description"
})
public class Field
    extends Annotation
{

    protected String description;
    // Fully qualified names here become imports plus simple names in the generated class.
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "generic")
    protected String generic;
    // Fields flagged equals take part in the generated equals and hashCode.
    @XmlAttribute(name = "equals")
    protected Boolean equals;
    @XmlAttribute(name = "initValue")
    protected String initValue;

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the value of the generic property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGeneric() {
        return generic;
    }

    public boolean isEquals() {
        // An absent attribute reads as false.
        if (equals == null) {
            return false;
        } else {
            return equals;
        }
    }

    /**
     * Gets the value of the initValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInitValue() {
        return initValue;
    }

}
