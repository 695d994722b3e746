package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * SerializableField for a typecode to build joins between complex types. At the moment this is only used automatically to add restrictions for same tenant and multi client access
 * enforcements in the persistence layer.
 *
 */
public class Join implements Serializable {

    private static final long serialVersionUID = 5455417013630884264L;

    /**
     * Type code of the join.
     */
    private final String typeCode;
    /**
     * Alias of the join.
     */
    private final String alias;

    /**
     * The attribute used by the rdbms to configure the JOIN.
     */
    private String referenceAttribute;

    /**
     * Creates an anonymous join with given type code as the alias.
     *
     * @param typeCode
     *            of the join.
     */
    public Join(final String typeCode) {
        // The type code is used as the alias. Two such joins on one type in a query would share an
        // alias, which must be unique.
        this(typeCode, typeCode);
    }

    /**
     *
     * Creates a join with a user defined alias.
     *
     * @param typeCode
     *            of the join.
     * @param alias
     *            of the join. Join aliases must be unique within a query.
     */
    public Join(final String typeCode, final String alias) {
        this.typeCode = typeCode;
        this.alias = alias;
    }

    /**
     *
     * Returns the type code of the join.
     *
     * @return typeCode.
     */
    public String getTypeCode() {
        return typeCode;
    }

    /**
     *
     * Returns the alias of the join.
     *
     * @return alias.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns the reference attribute.
     *
     * A reference attribute can be used to configure the join, e.g. in RDBMS persistence.
     *
     * @return the reference attribute.
     */
    public String getReferenceAttribute() {
        return referenceAttribute;
    }

    /**
     * Sets the reference attribute.
     *
     * @param referenceAttribute
     *            the reference attribute.
     */
    public void setReferenceAttribute(final String referenceAttribute) {
        // This is the only mutable field. It stays null until set, and toString then prints
        // "null".
        this.referenceAttribute = referenceAttribute;
    }

    @Override
    public String toString() {
        // 91 is only the initial buffer capacity, and longer text grows it.
        return new StringBuilder(91).append("Join [typeCode=").append(typeCode).append(", alias=").append(alias).append(", referenceAttribute=").append(referenceAttribute).append("]")
                .toString();
    }
}
