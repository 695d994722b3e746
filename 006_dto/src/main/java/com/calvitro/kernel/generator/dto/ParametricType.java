/*
 * Holds a class name and an optional generic argument as an immutable pair. toString renders them
 * as Name<Arg>, and equals and hashCode compare both fields by value.
 */
package com.calvitro.kernel.generator.dto;

import org.apache.commons.lang3.StringUtils;

public class ParametricType {
    private final String clazz;
    private final String generic;

    public ParametricType(String clazz, String generic) {
        this.clazz = clazz;
        this.generic = generic;
    }

    public ParametricType(String clazz) {
        this.clazz = clazz;
        this.generic = null;
    }

    public String getClazz() {
        return clazz;
    }

    public String getGeneric() {
        return generic;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(clazz);
        // isEmpty treats null and "" alike. So "List" with "String" prints "List<String>", while
        // "List" with null or "" prints just "List".
        if (!StringUtils.isEmpty(generic)) {
            sb.append('<').append(generic).append('>');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ParametricType implement = (ParametricType) o;

        // This comparison is null-safe, so two null generics match. However, null and "" do not
        // match here, even though toString prints them the same.
        if (generic != null ? !generic.equals(implement.generic) : implement.generic != null) {
            return false;
        }
        if (clazz != null ? !clazz.equals(implement.clazz) : implement.clazz != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = clazz != null ? clazz.hashCode() : 0;
        result = 31 * result + (generic != null ? generic.hashCode() : 0);
        return result;
    }
}
