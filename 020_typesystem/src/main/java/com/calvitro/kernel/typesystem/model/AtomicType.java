/*
 * Wraps a Java class as a type under the given type code, with a fixed extension name and
 * description. Its class name and primitiveness come straight from that class, so int.class
 * reports primitive.
 */
package com.calvitro.kernel.typesystem.model;

public class AtomicType extends AbstractTypeSystemType {

    private final Class<?> clazz;


    public AtomicType(final String typeCode, final Class<?> clazz) {
        super("hybris-type-system", typeCode, "atomic type");
        this.clazz = clazz;
    }


    @Override
    public Class<?> getClazz() {
        return clazz;
    }


    @Override
    public String getFullClassName() {
        return getClazz().getName();
    }


    @Override
    public boolean isPrimitive() {
        return clazz.isPrimitive();
    }

}
