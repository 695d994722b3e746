/*
 * Holds the persistence settings of one attribute (column name, large-value type, length and
 * precision) and builds an AttributePersistence from them. In the create phase it first registers
 * itself with the resolver, which it reaches through the parent chain, to reject a second
 * persistence definition for the same attribute. It then looks up the attribute's declared value
 * type to validate type, length and precision. In the update phase the current settings are
 * written again into the created object, so a change made after creation, such as setDefaultName,
 * reaches the result.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.model.AttributePersistence;

import java.util.Arrays;
import java.util.List;

/**
 * Builds an {@link AttributePersistence} which defines persistence specific configuration for a single attribute
 * of a type definition.
 */
public class AttributePersistenceBuilder extends AbstractCreationAwareBuilder<AttributePersistence> {

    /**
     * defaultName starts as the attribute name and can be replaced by setDefaultName. A non-null
     * name always wins over it in getName.
     */
    private String defaultName;
    private String name;
    private AttributePersistence.LargeValueType type;
    private Integer length;
    private Integer precision;

    private final String extensionName;
    private final String enclosingType;
    private final String enclosingAttribute;

    /**
     * Set by name, type and precision, and by length unless its flag is false. In this class it is
     * only read through isModified and does not affect validation or the built object.
     */
    private boolean modified;

    public AttributePersistenceBuilder(final AttributeBuilder parent, final String extensionName,
            final String enclosingType, final String enclosingAttributeName) {
        super(parent);
        this.defaultName = enclosingAttributeName;
        this.extensionName = extensionName;
        this.enclosingType = enclosingType;
        this.enclosingAttribute = enclosingAttributeName;
    }

    public AttributePersistenceBuilder name(final String name) {
        this.name = name;
        this.modified = true;
        return this;
    }

    public AttributePersistenceBuilder type(final AttributePersistence.LargeValueType type) {
        this.type = type;
        this.modified = true;
        return this;
    }

    /**
     * Passing false stores the length without counting as an explicit modification. The value is
     * still validated and used exactly like any other length.
     */
    public AttributePersistenceBuilder length(final Integer length, final boolean modification) {
        this.length = length;
        if (modification) {
            this.modified = true;
        }
        return this;
    }

    public AttributePersistenceBuilder length(final Integer length) {
        return length(length, true);
    }

    public AttributePersistenceBuilder precision(final Integer precision) {
        this.precision = precision;
        this.modified = true;
        return this;
    }

    @Override
    protected AttributePersistence createData() {
        // A non-null result that is a different builder counts as a duplicate definition for this
        // attribute. Both locations go into the message, the earlier one first.
        final AttributePersistenceBuilder existingBuilder = getResolver().registerPersistenceForAttribute(this);
        if (existingBuilder != null && existingBuilder != this) {
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_PST_DUP, getName(),
                    existingBuilder.enclosingType, existingBuilder.enclosingAttribute, existingBuilder.extensionName,
                    this.enclosingType, this.enclosingAttribute, this.extensionName);
        }

        // Check if type set for non-string attribute
        if (getType() != null) {
            // A large-value type is only allowed when the attribute's declared type is String,
            // written either simply or fully qualified. The result of getAttribute is used without
            // a null check.
            final String attributeValueType = getResolver()
                    .getAttribute(this.enclosingType, this.enclosingAttribute).getType();

            if (!("String".equals(attributeValueType) || "java.lang.String".equals(attributeValueType))) {
                throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_PST_TYPE,
                        this.enclosingAttribute);
            }
        }

        // Check if length set for other than atomic attribute or for atomic attribute not of type String, BigDecimal, BigInteger, Number
        if (getLength() != null) {
            // Only the simple names of allowed types are listed, so qualified names are shortened
            // first.
            final List<String> allowedTypes = Arrays.asList("String", "BigDecimal", "BigInteger", "Number");
            final String attributeValueType = getResolver()
                    .getAttribute(this.enclosingType, this.enclosingAttribute).getType();

            final String shortTypeName;
            // The prefix and the dot after it are cut off. For example, "java.math.BigDecimal"
            // becomes "BigDecimal", which is allowed, and "java.lang.Integer" becomes "Integer",
            // which is not in the list and throws ATT_PST_LENGTH.
            if (attributeValueType.startsWith("java.lang")) {
                shortTypeName = attributeValueType.substring("java.lang".length() + 1);
            } else if (attributeValueType.startsWith("java.math")) {
                shortTypeName = attributeValueType.substring("java.math".length() + 1);
            } else {
                shortTypeName = attributeValueType;
            }

            if (!allowedTypes.contains(shortTypeName)) {
                throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_PST_LENGTH,
                        this.enclosingAttribute);
            }
        } else if (getPrecision() != null) {
            // Precision is only accepted together with a length, so it is also limited to the
            // length-capable types above.
            throw new TypeSystemValidationException(TypeSystemValidationException.CODE.ATT_PST_PRC,
                    this.enclosingAttribute);
        }

        return new AttributePersistence(getName(), getType(), getLength(), getPrecision());
    }

    @Override
    protected void updateData(final AttributePersistence collectedData) {
        // Pushes the current name, type, length and precision into the already created object,
        // because these values may have changed between the create and update phases.
        collectedData.updateReferences(getName(), getType(), getLength(), getPrecision());
    }

    /**
     * Falls back to defaultName only when no explicit name was set, so an explicit name is
     * unaffected by setDefaultName.
     */
    public String getName() {
        return this.name == null ? this.defaultName : this.name;
    }

    public AttributePersistence.LargeValueType getType() {
        return this.type;
    }

    public Integer getLength() {
        return this.length;
    }

    public Integer getPrecision() {
        return this.precision;
    }

    public String getEnclosingType() {
        return enclosingType;
    }

    public String getEnclosingAttribute() {
        return enclosingAttribute;
    }

    /**
     * Changes the name only while no explicit name is set, and does not mark the builder as
     * modified.
     */
    public void setDefaultName(final String defaultName) {
        this.defaultName = defaultName;
    }

    public boolean isModified() {
        return this.modified;
    }
}
