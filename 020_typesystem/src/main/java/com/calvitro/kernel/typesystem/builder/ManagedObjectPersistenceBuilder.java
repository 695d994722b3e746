/*
 * Collects the persistence settings of one managed object type (table name, partOfOnly, cacheable)
 * and the index builders created through index(). createData registers the builder with the
 * resolver and fails on a duplicate registration. It then checks partOfOnly and the name against
 * the supertype chain and creates the model object. updateData takes the name from the nearest
 * supertype that has settings, or checks that its own name matches it. It then appends the
 * supertypes' index builders and passes the name and indexes to the created model. Supertype
 * lookups skip ancestors whose builder was never changed by a setter.
 */
package com.calvitro.kernel.typesystem.builder;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.typesystem.TypeSystemValidationException;
import com.calvitro.kernel.typesystem.TypeSystemValidationException.CODE;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.ManagedObjectPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder for managed object persistence.
 */
public class ManagedObjectPersistenceBuilder extends
        AbstractCreationAwareBuilder<ManagedObjectPersistence> {

    /**
     * Null means no name was set. updateData may later fill it in from a supertype.
     */
    private String name = null;
    private boolean partOfOnly;
    private boolean cacheable;
    private final List<IndexBuilder> indexBuilders = new ArrayList<>();
    private final String extensionName;
    private final String enclosingTypeCode;
    /**
     * Set by every setter, including cacheable(false) and partOfOnly(false).
     * retrieveSuperTypePersistence uses it to decide whether a type's settings count or should be
     * skipped.
     */
    private boolean modified;

    /**
     * Constructs a {@link ManagedObjectPersistenceBuilder}
     *
     * @param parent
     *            the {@link ManagedObjectTypeBuilder} that contains this
     *            persistence builder
     */
    public ManagedObjectPersistenceBuilder(
            final ManagedObjectTypeBuilder parent, final String extensionName,
            String enclosingTypeCode) {
        super(parent);
        this.extensionName = extensionName;
        this.enclosingTypeCode = enclosingTypeCode;
    }

    /**
     * Sets the name for the persistence
     *
     * @param name
     *            the name
     * @return the ManagedObjectPersistenceBuilder
     */
    public ManagedObjectPersistenceBuilder name(final String name) {
        // A null name leaves the builder unchanged and does not mark it modified. When partOfOnly
        // is already set, a non-null name is rejected.
        if (name != null && this.partOfOnly) {
            throw new TypeSystemValidationException(
                    CODE.PARTOFONLY_AND_NAME, this.enclosingTypeCode);
        } else if (name != null) {
            this.name = name;
            this.modified = true;
        }
        return this;
    }

    /**
     * Sets the "partOfOnly" flag.
     *
     * @param partOfOnly
     *            the value of the "partOfOnly" attribute
     * @return the ManagedObjectPersistenceBuilder
     */
    public ManagedObjectPersistenceBuilder partOfOnly(final boolean partOfOnly) {
        // Only setting partOfOnly to true is rejected once a name is set. Setting it to false
        // still marks the builder as modified.
        if (this.name != null && partOfOnly) {
            throw new TypeSystemValidationException(
                    CODE.PARTOFONLY_AND_NAME, this.enclosingTypeCode);
        }
        this.partOfOnly = partOfOnly;
        this.modified = true;
        return this;
    }

    /**
     * Sets the "cacheable" flag.
     *
     * @param cacheable
     *            indicates whether cache usage is enabled for the managed
     *            object type instances.
     * @return the ManagedObjectPersistenceBuilder
     */
    public ManagedObjectPersistenceBuilder cacheable(final boolean cacheable) {
        this.cacheable = cacheable;
        this.modified = true;
        return this;
    }

    /**
     * Creates a new {@link IndexBuilder} for the current enclosing type
     *
     * @param name
     *            the name of the new index
     * @return the new {@link IndexBuilder}
     */
    public IndexBuilder index(final String name) {
        Preconditions.checkArgument(this.enclosingTypeCode != null,
                "Unable to build index without enclosing type");
        // An index is refused once partOfOnly is already true. Each call adds a fresh builder, so
        // the same name twice gives two separate indexes.
        if (this.partOfOnly) {
            throw new TypeSystemValidationException(
                    CODE.PARTOFONLY_AND_INDEX, this.enclosingTypeCode);
        }
        final IndexBuilder indexBuilder = new IndexBuilder(this, name,
                this.enclosingTypeCode);
        this.indexBuilders.add(indexBuilder);
        return indexBuilder;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return true if any persistence setting has been set on this builder
     */
    public boolean isPersistenceDefined() {
        return this.modified;
    }

    @Override
    protected ManagedObjectPersistence createData() {
        // A non-null return is treated as a clash with a builder registered earlier. The error
        // reports the name and both types' codes and extensions.
        ManagedObjectPersistenceBuilder existingBuilder = getResolver()
                .registerPersistenceForManagedObject(this);
        if (existingBuilder != null) {
            throw new TypeSystemValidationException(CODE.MOB_PST_DUP,
                    getName(), existingBuilder.enclosingTypeCode,
                    existingBuilder.extensionName, this.enclosingTypeCode,
                    this.extensionName);
        }
        // resolvePartOfOnlyAttribute returns the builder's own flag unchanged. The call matters
        // for the check it runs against every ancestor with settings.
        this.partOfOnly = resolvePartOfOnlyAttribute();
        // The name may come from an ancestor. For example, if A is named "T" and B extends A with
        // partOfOnly(true) and no name, xmlName is "T" and B is rejected.
        String xmlName = resolveNameAttribute();
        if (xmlName != null && this.partOfOnly) {
            throw new TypeSystemValidationException(
                    CODE.PARTOFONLY_AND_NAME, this.enclosingTypeCode);

        }
        // The name may still be null here. updateData supplies the inherited name later through
        // updateReferences.
        return (this.partOfOnly ? new ManagedObjectPersistence(this.cacheable)
                : new ManagedObjectPersistence(this.name, this.cacheable));
    }

    @Override
    protected void updateData(ManagedObjectPersistence collectedData) {
        // If the type cannot be resolved, name inheritance and the name check are skipped, but
        // indexes are still built below.
        ManagedObjectTypeBuilder typeBuilder = getResolver().getManagedObject(
                this.enclosingTypeCode);
        if (typeBuilder != null) {
            ManagedObjectPersistenceBuilder superTypePersistence = retrieveSuperTypePersistence(typeBuilder
                    .getSuperType());
            // Example: if A is named "T", a subtype named "U" fails with MOB_PST_NAME, a subtype
            // named "T" passes, and an unnamed subtype takes "T".
            if (this.name != null) {
                if (superTypePersistence != null
                        && superTypePersistence.name != null
                        && !this.name.equals(superTypePersistence.name)) {
                    throw new TypeSystemValidationException(
                            CODE.MOB_PST_NAME,
                            this.enclosingTypeCode,
                            superTypePersistence.enclosingTypeCode,
                            superTypePersistence.name);

                }
            } else if (superTypePersistence != null) {
                this.name = superTypePersistence.name;
            }
        }

        // Inherited index builders must be in the list before getIndexes reads each builder's
        // created index.
        createIndexes();
        collectedData.updateReferences(this.name, getIndexes());
    }

    private void createIndexes() {
        ManagedObjectTypeBuilder typeBuilder = getResolver().getManagedObject(
                this.enclosingTypeCode);
        propagateIndexesFromSuperTypes(typeBuilder.getSuperType(),
                this.indexBuilders);
    }

    private List<Index> getIndexes() {
        List<Index> result = null;
        // A type with no own or inherited indexes gets an empty list instead of null.
        if (this.indexBuilders.isEmpty()) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>();
            for (IndexBuilder indexBuilder : this.indexBuilders) {
                result.add(indexBuilder.getCreatedData());
            }
        }
        return result;
    }

    private void propagateIndexesFromSuperTypes(String superType,
            List<IndexBuilder> indexes) {
        if (superType != null) {
            final ManagedObjectTypeBuilder typeBuilder = ResolverUtil
                    .resolveSuperType(superType, this.enclosingTypeCode,
                            this.extensionName, getResolver());
            // Super indexes are appended after this type's own. Nearer supertypes come first, and
            // the recursion visits every ancestor, including those without persistence settings.
            // An updated supertype already holds its ancestors' indexes, so each is added once.
            for (final IndexBuilder superIndex : typeBuilder
                    .getPersistenceBuilder().indexBuilders) {
                // IndexBuilder does not override equals, so this comparison is by identity. A
                // supertype's list that already holds indexes from its own ancestors therefore
                // does not produce duplicates.
                if (!indexes.contains(superIndex)) {
                    indexes.add(superIndex);
                }
            }
            propagateIndexesFromSuperTypes(typeBuilder.getSuperType(), indexes);
        }
    }

    /**
     * Walks up from superType to the nearest type whose persistence builder was changed by a
     * setter. It returns null when the chain ends or a type cannot be resolved. Example: if C
     * extends B extends A, B has no settings and A is cacheable, the call for C's supertype
     * returns A's builder.
     */
    public ManagedObjectPersistenceBuilder retrieveSuperTypePersistence(
            String superType) {
        ManagedObjectPersistenceBuilder result = null;
        if (superType != null) {
            ManagedObjectTypeBuilder typeBuilder = getResolver()
                    .getManagedObject(superType);
            if (typeBuilder != null) {
                result = typeBuilder.persistence();
                if (!result.isPersistenceDefined()) {
                    result = retrieveSuperTypePersistence(typeBuilder
                            .getSuperType());
                }
            }
        }
        return result;
    }

    /**
     *
     * @return the name of the parent extension Name.
     */
    public String getExtensionName() {
        return this.extensionName;
    }

    /**
     * Recurses through each ancestor with settings, so a violation anywhere up the chain is
     * reported. A type under a partOfOnly ancestor fails only if it has its own settings but is
     * not partOfOnly itself. For example, a cacheable subtype fails with PARTOFONLY_REDEF, while a
     * subtype with no settings passes.
     */
    protected boolean resolvePartOfOnlyAttribute() {
        ManagedObjectTypeBuilder typeBuilder = getResolver().getManagedObject(
                this.enclosingTypeCode);
        ManagedObjectPersistenceBuilder parentBuilder = retrieveSuperTypePersistence(typeBuilder
                .getSuperType());
        boolean parentPartOfOnly = false;
        if (parentBuilder != null) {
            parentPartOfOnly = parentBuilder.resolvePartOfOnlyAttribute();
        }

        if (parentPartOfOnly && !this.partOfOnly && this.isPersistenceDefined()) {
            throw new TypeSystemValidationException(
                    CODE.PARTOFONLY_REDEF, parentBuilder.enclosingTypeCode,
                    this.enclosingTypeCode);
        }

        return this.partOfOnly;
    }

    /**
     * Returns this builder's own name, or else the name resolved from the nearest ancestor with
     * settings, or null if no ancestor has one.
     */
    protected String resolveNameAttribute() {
        if (this.name != null) {
            return this.name;
        }
        ManagedObjectTypeBuilder typeBuilder = getResolver().getManagedObject(
                this.enclosingTypeCode);
        final ManagedObjectPersistenceBuilder parentBuilder = retrieveSuperTypePersistence(typeBuilder
                .getSuperType());
        String name = null;
        if (parentBuilder != null) {
            name = parentBuilder.resolveNameAttribute();
        }
        return name;
    }

}
