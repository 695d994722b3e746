package com.calvitro.kernel.typesystem.model;

import com.google.common.base.Objects;

/**
 * Persistence settings of one attribute: column name, large value type, length and precision. The values are set
 * again in the update phase of the builder, see {@link #updateReferences}.
 */
public class AttributePersistence {

    /**
     * Storage of long values; only allowed on String attributes.
     */
    public enum LargeValueType {
        CLOB, BLOB
    }

    private String name;
    private LargeValueType type;
    private Integer length;
    private Integer precision;

    public AttributePersistence(final String name, final LargeValueType type, final Integer length, final Integer precision) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.precision = precision;
    }

    /**
     * @return the column name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the large value type, or null for an ordinary column
     */
    public LargeValueType getType() {
        return type;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void updateReferences(final String name, final LargeValueType type, final Integer length, final Integer precision) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.precision = precision;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, type, length, precision);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final AttributePersistence other = (AttributePersistence) obj;
        return Objects.equal(name, other.name) && type == other.type && Objects.equal(length, other.length)
                        && Objects.equal(precision, other.precision);
    }

    @Override
    public String toString() {
        return "AttributePersistence [name=" + name + ", type=" + type + ", length=" + length + ", precision=" + precision + "]";
    }
}
