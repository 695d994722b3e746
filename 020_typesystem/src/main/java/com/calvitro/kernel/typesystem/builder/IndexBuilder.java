package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.IndexAttribute.SortOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builder class for MOB Indexes
 */
public class IndexBuilder extends AbstractCreationAwareBuilder<Index> {
    private final String enclosingTypeCode;
    private final String name;
    private final ManagedObjectPersistenceBuilder parentBuilder;
    private boolean unique;
    private List<IndexAttribute> attributes;

    /**
     * Constructs an {@link IndexBuilder} with some needed information.
     *  @param parent          the {@link ManagedObjectPersistenceBuilder} that contains this builder
     * @param name            the name of the index
     * @param enclosingTypeCode the type code of the managed object the index belongs to
     */
    public IndexBuilder(ManagedObjectPersistenceBuilder parent, String name, String enclosingTypeCode) {
        super(parent);
        this.enclosingTypeCode = enclosingTypeCode;
        this.parentBuilder = parent;
        this.name = name;
    }

    @Override
    protected Index createData() {
        return new Index(name, unique, attributes, enclosingTypeCode);
    }

    @Override
    protected void updateData(Index collectedData) {
        // attributes stays null until the first attribute() call. An index with no attributes,
        // whether the list is null or empty, is rejected here, after createData has already built
        // the Index.
        if (CollectionUtils.isEmpty(attributes)) {
            throw new TypeSystemValidationException(CODE.MOB_PST_IDX_EMPTY, enclosingTypeCode);
        }
        // Attribute references are resolved before the unique check. An index with an unknown
        // attribute fails with MOB_PST_IDX_ATTR even if it would also break the unique rule.
        updateIndexReferences();
        if (unique) {
            validateUniqueOnBaseTypeOnly();
        }
    }

    /**
     * Validates if the enclosing type is the base type of the type hierarchy
     */
    private void validateUniqueOnBaseTypeOnly() {
        final ManagedObjectTypeBuilder typeBuilder = getResolver()
                .getManagedObject(enclosingTypeCode);
        final String superType = typeBuilder.getSuperType();
        // A unique index is allowed only when no supertype up the chain has a persistence name
        // set. Supertypes with no persistence settings are skipped by
        // retrieveSuperTypePersistence.
        if (superType != null) {
            ManagedObjectPersistenceBuilder superTypePersistence = typeBuilder.persistence().retrieveSuperTypePersistence(superType);
            if (superTypePersistence != null && superTypePersistence.getName() != null) {
                throw new TypeSystemValidationException(CODE.MOB_UNIQ_IDX_SUBTYPE, enclosingTypeCode);
            }
        }
    }

    /**
     * Validates if the index attributes are contained by the enclosing type.
     */
    private void updateIndexReferences() {
        // let validate if attributes for index exists
        for (IndexAttribute indexAttribute : attributes) {
            final String attributeName = indexAttribute.getAttributeName();
            AttributeBuilder attrBuilder = ResolverUtil.getDeclaredOrInheritedAttribute(enclosingTypeCode, attributeName, parentBuilder.getExtensionName(), getResolver());

            // A dotted name is tried only after the plain lookup fails. Exactly two segments are
            // supported: "address.city" resolves "address" on the enclosing type and "city" on
            // that attribute's type. With three or more segments attrBuilder stays null and the
            // next check throws.
            if (attrBuilder == null && attributeName.contains(".")) {
                final String[] path = attributeName.split("\\.");
                if (path.length == 2) {
                    attrBuilder = ResolverUtil.getDeclaredOrInheritedAttribute(enclosingTypeCode, path[0], parentBuilder.getExtensionName(), getResolver());
                }
                if (attrBuilder == null) {
                    throw new TypeSystemValidationException(CODE.MOB_PST_IDX_ATTR, enclosingTypeCode, attributeName);
                }

                final String vtType = attrBuilder.getType();
                final AttributeBuilder valueTypeAttribute = getResolver().getAttribute(vtType, path[1]);
                if (valueTypeAttribute == null) {
                    throw new TypeSystemValidationException(CODE.MOB_PST_IDX_ATTR, vtType, path[1]);
                }
            }

            if (attrBuilder == null) {
                throw new TypeSystemValidationException(CODE.MOB_PST_IDX_ATTR, enclosingTypeCode, attributeName);
            }
            // For a dotted name the reference is the first segment's attribute, not the nested
            // one.
            indexAttribute.updateReference(attrBuilder.getCreatedData());
        }
    }

    /**
     * Turns the index type to unique
     */
    public IndexBuilder unique() {
        unique = true;
        return this;
    }

    /**
     * Adds an {@link IndexAttribute} with the given name with default sort order {@link com.calvitro.kernel.typesystem.model.IndexAttribute.SortOrder#ASC}
     *
     * @param attributeName the name of the attribute
     * @return this {@link IndexBuilder}
     */
    public IndexBuilder attribute(String attributeName) {
        return attribute(attributeName, IndexAttribute.SortOrder.ASC);
    }

    /**
     * Adds an {@link com.calvitro.kernel.typesystem.model.IndexAttribute} with the given name
     *
     * @param attributeName the name of the attribute
     * @param sortOrder     the sort order of the index attribute
     * @return this {@link IndexBuilder}
     */
    public IndexBuilder attribute(String attributeName, String sortOrder) {
        // The sort order is case-insensitive: "desc" becomes DESC. A name that is not a SortOrder
        // constant throws IllegalArgumentException. A null name reaches valueOf as null and throws
        // NullPointerException.
        return attribute(attributeName, IndexAttribute.SortOrder.valueOf(StringUtils.upperCase(sortOrder)));
    }

    /**
     * Adds an {@link IndexAttribute} with the given name
     *
     * @param attributeName the name of the attribute
     * @param sortOrder     the sort order of the index attribute
     * @return this {@link IndexBuilder}
     */
    public IndexBuilder attribute(String attributeName, SortOrder sortOrder) {
        // Created lazily, so an index that never gets an attribute keeps a null list.
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        attributes.add(new IndexAttribute(attributeName, sortOrder, enclosingTypeCode));
        return this;
    }

    /**
     * Creates a new index builder for the same managed object
     *
     * @param name the name of the index
     * @return The new {@link IndexBuilder}
     */
    public IndexBuilder index(String name) {
        // Lets a chain declare a sibling index on the same type. The new builder is registered
        // with the parent, not with this index.
        return parentBuilder.index(name);
    }

    @Override
    public String toString() {
        return "IndexBuilder " + enclosingTypeCode + ":" + name;
    }
}
