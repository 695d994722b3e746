/*
 * Collects the boolean modifier flags of one attribute through chained setters and turns them into
 * an AttributeModifier once the create phase reaches it. Because the parent attribute builder is
 * passed to the base constructor, this builder becomes one of its sub-builders, so its create()
 * runs before the parent's own createData. When the flags are built, three combinations are
 * rejected with a TypeSystemValidationException. There is no updateData override, so the update
 * phase leaves the created modifier unchanged.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.AttributeModifier;

/**
 * Configures model attribute modifiers.
 */
public class AttributeModifierBuilder extends AbstractCreationAwareBuilder<AttributeModifier> {

    /**
     * All flags start false. A setter that is given null leaves its flag as it is, so a later null
     * call never clears a value set earlier.
     */
    private boolean mandatory;
    private boolean localized;
    private boolean unique;
    private boolean indexed;
    private boolean partOf;
    private boolean version;
    private boolean isFinal;
    private boolean tracked;
    private boolean generated;

    /**
     * These three names are only passed to the validation exceptions, so an error message names
     * the type, the attribute and the extension where the bad combination was declared.
     */
    private final String extensionName;
    private final String enclosingType;
    private final String enclosingAttribute;

    public AttributeModifierBuilder(final AttributeBuilder parent, final String extensionName,
            final String enclosingType, final String enclosingAttribute) {
        // Registers this builder with the attribute builder, which also supplies the resolver
        // through the parent chain.
        super(parent);
        this.extensionName = extensionName;
        this.enclosingType = enclosingType;
        this.enclosingAttribute = enclosingAttribute;
    }

    /**
     * A null argument means "not given" and keeps the current value. For example, mandatory(TRUE)
     * followed by mandatory(null) still builds a mandatory attribute.
     */
    public AttributeModifierBuilder mandatory(final Boolean mandatory) {
        if (mandatory != null) {
            this.mandatory = mandatory.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder localized(final Boolean localized) {
        if (localized != null) {
            this.localized = localized.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder unique(final Boolean unique) {
        if (unique != null) {
            this.unique = unique.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder setFinal(final Boolean isFinal) {
        if (isFinal != null) {
            this.isFinal = isFinal.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder indexed(final Boolean indexed) {
        if (indexed != null) {
            this.indexed = indexed.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder tracked(final Boolean tracked) {
        if (tracked != null) {
            this.tracked = tracked.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder generated(final Boolean generated) {
        if (generated != null) {
            this.generated = generated.booleanValue();
        }
        return this;
    }

    public AttributeModifierBuilder partOf(final Boolean partOf) {
        if (partOf != null) {
            this.partOf = partOf.booleanValue();
        }
        return this;
    }

    /**
     * Unlike the other setters it takes no argument, so it can switch version on but never off.
     */
    public AttributeModifierBuilder version() {
        this.version = true;
        return this;
    }

    @Override
    protected AttributeModifier createData() {
        // The checks run in order and the first failure throws. For example, localized and unique
        // without mandatory passes this check but fails the next one with ATT_LOC_UNI_FBD, never
        // reaching the unique-without-mandatory check.
        if (this.localized && this.mandatory) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_LOC_MND_FBD,
                    this.enclosingType, this.enclosingAttribute, this.extensionName);
        }

        if (this.localized && this.unique) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_LOC_UNI_FBD,
                    this.enclosingType, this.enclosingAttribute, this.extensionName);
        }

        // Unique needs mandatory. So unique alone throws here, and unique plus mandatory passes as
        // long as localized is off.
        if (this.unique && !this.mandatory) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_UNI_MND_MIS,
                    this.enclosingType, this.enclosingAttribute, this.extensionName);
        }

        // The constructor takes nine positional booleans, so swapping two arguments would compile
        // and silently mix up flags.
        return new AttributeModifier(this.mandatory, this.localized, this.unique, this.indexed, this.partOf,
                this.version, this.isFinal, this.tracked, this.generated);
    }

    /**
     * These getters return the raw flag values, so they can be read before create() has validated
     * them.
     */
    public boolean isUnique() {
        return this.unique;
    }

    public boolean isIndexed() {
        return this.indexed;
    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public boolean isLocalized() {
        return this.localized;
    }

    public boolean isGenerated() {
        return this.generated;
    }
}
