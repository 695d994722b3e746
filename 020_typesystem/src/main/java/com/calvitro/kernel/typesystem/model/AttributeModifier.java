/*
 * Immutable set of nine boolean flags, all fixed by the constructor. equals and hashCode take
 * every flag into account, so two modifiers are equal only when all nine match. Attribute relies
 * on this in its own equals and hashCode.
 */
package com.calvitro.kernel.typesystem.model;

/**
 * Object representing all the modifiers of an attribute.
 */
public class AttributeModifier {
    private final boolean mandatory;
    private final boolean localized;
    private final boolean unique;
    private final boolean indexed;
    private final boolean partOf;
    private final boolean version;
    /**
     * Named isFinal because final is a Java keyword and cannot be used as a field name.
     */
    private final boolean isFinal;
    private final boolean tracked;
    private final boolean generated;


    /**
     * All nine arguments are booleans, so their order is the only guard: mandatory, localized,
     * unique, indexed, partOf, version, isFinal, tracked, generated. Swapping two of them still
     * compiles but changes the meaning.
     */
    public AttributeModifier(final boolean mandatory, final boolean localized, final boolean unique, final boolean indexed,
                    final boolean partOf, final boolean version, final boolean isFinal,
                    final boolean tracked, final boolean generated) {
        this.mandatory = mandatory;
        this.localized = localized;
        this.unique = unique;
        this.indexed = indexed;
        this.partOf = partOf;
        this.version = version;
        this.isFinal = isFinal;
        this.tracked = tracked;
        this.generated = generated;
    }


    public boolean isMandatory() {
        return mandatory;
    }


    public boolean isLocalized() {
        return localized;
    }


    public boolean isUnique() {
        return unique;
    }


    public boolean isIndexed() {
        return indexed;
    }


    public boolean isPartOf() {
        return partOf;
    }


    public boolean isVersion() {
        return version;
    }


    public boolean isFinal() {
        return isFinal;
    }


    public boolean isTracked() {
        return tracked;
    }


    public boolean isGenerated() {
        return generated;
    }


    @Override
    public int hashCode() {
        // Each flag adds 1231 when true and 1237 when false, the same values Boolean.hashCode
        // uses, and the result is folded with prime 31. The flags are read in a different order
        // from the constructor, which changes the hash value but not equality.
        final int prime = 31;
        int result = 1;
        result = prime * result + (localized ? 1231 : 1237);
        result = prime * result + (mandatory ? 1231 : 1237);
        result = prime * result + (partOf ? 1231 : 1237);
        result = prime * result + (unique ? 1231 : 1237);
        result = prime * result + (indexed ? 1231 : 1237);
        result = prime * result + (version ? 1231 : 1237);
        result = prime * result + (isFinal ? 1231 : 1237);
        result = prime * result + (tracked ? 1231 : 1237);
        result = prime * result + (generated ? 1231 : 1237);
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
        final AttributeModifier other = (AttributeModifier)obj;
        // Returns false at the first flag that differs. The order of the checks does not change
        // the result.
        if (localized != other.localized) {
            return false;
        }
        if (mandatory != other.mandatory) {
            return false;
        }
        if (partOf != other.partOf) {
            return false;
        }
        if (unique != other.unique) {
            return false;
        }
        if (indexed != other.indexed) {
            return false;
        }
        if (version != other.version) {
            return false;
        }
        if (isFinal != other.isFinal) {
            return false;
        }
        if (tracked != other.tracked) {
            return false;
        }
        if (generated != other.generated) {
            return false;
        }
        return true;
    }

}
