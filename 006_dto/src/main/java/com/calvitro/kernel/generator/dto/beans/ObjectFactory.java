package com.calvitro.kernel.generator.dto.beans;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.calvitro.kernel.generator.dto.beans package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes 
     * for package: com.calvitro.kernel.generator.dto.beans
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Annotation }
     * 
     */
    public Annotation createAnnotation() {
        // A context built from the package name finds its classes through this registry. A new
        // bound class in the package should get a matching create method here.
        return new Annotation();
    }

    /**
     * Create an instance of {@link Bean }
     * 
     */
    public Bean createBean() {
        return new Bean();
    }

    /**
     * Create an instance of {@link Bean.Implements }
     * 
     */
    public Bean.Implements createBeanImplements() {
        return new Bean.Implements();
    }

    /**
     * Create an instance of {@link Beans }
     * 
     */
    public Beans createBeans() {
        return new Beans();
    }

    /**
     * Create an instance of {@link Package }
     * 
     */
    public Package createPackage() {
        return new Package();
    }

    /**
     * Create an instance of {@link Enum }
     * 
     */
    public Enum createEnum() {
        return new Enum();
    }

    /**
     * Create an instance of {@link Name }
     * 
     */
    public Name createName() {
        return new Name();
    }

    /**
     * Create an instance of {@link Field }
     * 
     */
    public Field createField() {
        return new Field();
    }

    /**
     * Create an instance of {@link Annotation.Annotations }
     * 
     */
    public Annotation.Annotations createAnnotationAnnotations() {
        // Nested types get the outer class name as a prefix in the method name.
        return new Annotation.Annotations();
    }

    /**
     * Create an instance of {@link Bean.Implements.Value }
     * 
     */
    public Bean.Implements.Value createBeanImplementsValue() {
        // Creates the innermost type of Bean's nested Implements list.
        return new Bean.Implements.Value();
    }

}
