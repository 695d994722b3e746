package com.calvitro.kernel.generator.dto.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * propOrder holds Java field names, not XML names: "_implements" is the field behind element
 * "implements". Marshalling writes the elements in this order: description, implements, each
 * property, customCode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Bean", propOrder = {
    "description",
    "_implements",
    "property",
    "customCode"
})
public class Bean
    extends Annotation
{

    protected String description;
    // Underscore because implements is reserved. The element is "implements".
    @XmlElement(name = "implements")
    protected Implements _implements;
    // Each repeated "property" element is read into a Field, in document order.
    @XmlElement(type = Field.class)
    protected List<Field> property;
    // Element "customCode" holds free text. This class does not check or parse it.
    protected String customCode;
    // The four attributes below are kept as plain strings, with no parsing or validation in this
    // class.
    @XmlAttribute(name = "nameGeneric")
    protected String nameGeneric;
    @XmlAttribute(name = "extend")
    protected String extend;
    @XmlAttribute(name = "extendGeneric")
    protected String extendGeneric;
    @XmlAttribute(name = "implement")
    protected String implement;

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
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the implements property.
     * 
     * @return
     *     possible object is
     *     {@link Bean.Implements }
     *     
     */
    public Implements getImplements() {
        return _implements;
    }

    /**
     * Sets the value of the implements property.
     * 
     * @param value
     *     allowed object is
     *     {@link Bean.Implements }
     *     
     */
    public void setImplements(Implements value) {
        this._implements = value;
    }

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the property property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Field }
     * 
     * 
     */
    public List<Field> getProperty() {
        // Never returns null. With no "property" elements the list is empty.
        if (property == null) {
            property = new ArrayList<>();
        }
        return this.property;
    }

    /**
     * Gets the value of the customCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCustomCode() {
        return customCode;
    }

    /**
     * Sets the value of the customCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCustomCode(String value) {
        this.customCode = value;
    }

    /**
     * Gets the value of the nameGeneric property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNameGeneric() {
        return nameGeneric;
    }

    /**
     * Sets the value of the nameGeneric property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNameGeneric(String value) {
        this.nameGeneric = value;
    }

    /**
     * Gets the value of the extend property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExtend() {
        return extend;
    }

    /**
     * Sets the value of the extend property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExtend(String value) {
        this.extend = value;
    }

    /**
     * Gets the value of the extendGeneric property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExtendGeneric() {
        return extendGeneric;
    }

    /**
     * Sets the value of the extendGeneric property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExtendGeneric(String value) {
        this.extendGeneric = value;
    }

    /**
     * Gets the value of the implement property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImplement() {
        return implement;
    }

    /**
     * Sets the value of the implement property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImplement(String value) {
        this.implement = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Implements {

        // Each "value" child holds one type name in its text and an optional generic attribute.
        // Without schema validation, an empty "implements" element unmarshals with an empty list.
        @XmlElement(required = true, type = Implements.Value.class)
        protected List<Value> value;

        /**
         * Gets the value of the value property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the value property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getValue().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Implements.Value }
         * 
         * 
         */
        public List<Value> getValue() {
            // Created on first access, so an absent list reads as empty.
            if (value == null) {
                value = new ArrayList<>();
            }
            return this.value;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "value"
        })
        public static class Value {

            // The element's text content lands here. For example, <value
            // generic="String">Comparable</value> gives value "Comparable" and generic "String".
            @XmlValue
            protected String value;
            // Null when the attribute is absent.
            @XmlAttribute(name = "generic")
            protected String generic;

            /**
             * Gets the value of the value property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getValue() {
                return value;
            }

            /**
             * Sets the value of the value property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setValue(String value) {
                this.value = value;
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

            /**
             * Sets the value of the generic property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setGeneric(String value) {
                this.generic = value;
            }

        }

    }

}
