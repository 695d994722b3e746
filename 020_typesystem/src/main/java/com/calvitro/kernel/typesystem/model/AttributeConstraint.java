/*
 * Value object naming a constraint by package and type, with an optional values string. equals and
 * hashCode use all three fields, and toString renders the constraint as annotation-like text.
 */
package com.calvitro.kernel.typesystem.model;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class AttributeConstraint {
    private final String constraintPackage;
    private final String type;
    private final String values;


    public AttributeConstraint(final String constraintPackage, final String type, final String values) {
        // Guava Preconditions throws IllegalArgumentException when package or type is null. values
        // may be null.
        Preconditions.checkArgument(constraintPackage != null);
        Preconditions.checkArgument(type != null);
        this.constraintPackage = constraintPackage;
        this.type = type;
        this.values = values;
    }


    public String getType() {
        return type;
    }


    public String getPackage() {
        return constraintPackage;
    }


    public String getValues() {
        return values;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the three fields with prime 31, counting a null field as 0.
        result = (prime * result) + ((constraintPackage == null) ? 0 : constraintPackage.hashCode());
        result = (prime * result) + type.hashCode();
        result = (prime * result) + ((values == null) ? 0 : values.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AttributeConstraint other = (AttributeConstraint)obj;
        // Compares all three fields with the null-safe Objects.equals.
        return Objects.equals(other.constraintPackage, constraintPackage) && Objects.equals(other.type, type) && Objects.equals(other.values, values);
    }


    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        // Example: package "a.b", type "Size" and values "min=1" give "@a.b.Size(min=1)". Null or
        // blank values leave out the parentheses, giving "@a.b.Size".
        stringBuilder.append('@').append(constraintPackage).append('.').append(type);
        if (StringUtils.isNotBlank(values)) {
            stringBuilder.append('(').append(values).append(')');
        }
        return stringBuilder.toString();
    }
}
