package com.calvitro.kernel.typesystem.builder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all builder classes.
 * 
 * <p>
 * All builder classes have two phases: Create and Update.<br>
 * In the create-phase the builders are responsible to create new instances
 * which are not linked yet<br>
 * In the update-phase, the created instances can be updated to link to each
 * other.<br>
 * 
 * <p>
 * As each builder has a implicit tree shape all sub-builders are run through
 * the two phases.
 *
 * @param <T> type of the data created by the builder
 */
public abstract class AbstractCreationAwareBuilder<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCreationAwareBuilder.class);
    private BuilderResolver resolver;
    /**
     * Filled by sub-builder constructors, so its order is construction order, which is also the
     * order children are created and updated.
     */
    private final List<AbstractCreationAwareBuilder<?>> subBuilders = new ArrayList<>();
    private AbstractCreationAwareBuilder<?> parentBuilder;

    private T createdData;

    private BuilderState state = BuilderState.NEW;

    /**
     * Root builders take a resolver directly. Sub-builders get theirs lazily from the parent chain
     * in getResolver.
     */
    public AbstractCreationAwareBuilder(final BuilderResolver resolver) {
        this.resolver = resolver;
    }

    public AbstractCreationAwareBuilder(final AbstractCreationAwareBuilder<?> parent) {
        if (parent != null) {
            // Registration runs inside the super constructor, before the subclass constructor body
            // sets its own fields.
            parent.addSubBuilder(this);
        }
        this.parentBuilder = parent;
    }

    protected void addSubBuilder(final AbstractCreationAwareBuilder<?> subBuilder) {
        this.subBuilders.add(subBuilder);
    }

    public static enum BuilderState {
        NEW, CREATED, UPDATED;
    }

    /**
     * Children are created before createData, so createData may read their getCreatedData. A
     * second call throws, and a call after update returns without work. If a child was already
     * created on its own, the parent's create throws.
     */
    protected final AbstractCreationAwareBuilder<T> create() {
        LOG.debug(" >>- Creating with builder " + this);
        switch (this.state) {
            case CREATED:
                throw new IllegalStateException(
                        "Creation was called already for " + toString() + " with hash " + hashCode());
            case UPDATED:
                // pre-condition: created, skip
                return this;
            default:
                // sub builders
                for (final AbstractCreationAwareBuilder<?> subBuilder : this.subBuilders) {
                    subBuilder.create();
                }
                // create
                this.createdData = createData();

                // change state
                this.state = BuilderState.CREATED;
                return this;
        }
    }

    protected BuilderState getBuilderState() {
        return state;
    }

    /**
     * Abstract method which needs to be overriden in subclasses. Takes the process of creating an instance of
     * {@code T} data type based on builder attributes. Called by {@link AbstractCreationAwareBuilder#create()} after
     * all sub-builders have been created.
     */
    protected abstract T createData();

    /**
     * Children are updated first, then this builder. Runs once per builder, and later calls return
     * the same data. Throws if create has not run.
     */
    protected final T update() {
        switch (this.state) {
            case UPDATED:
                return this.createdData;
            case NEW:
                throw new IllegalStateException("Call creation before");
            default:
                // sub builders
                for (final AbstractCreationAwareBuilder<?> subBuilder : this.subBuilders) {
                    subBuilder.update();
                }
                // update
                this.updateData(this.createdData);

                // change state
                this.state = BuilderState.UPDATED;
                return this.createdData;
        }
    }

    /**
     * To be overriden. This method is called by {@link AbstractCreationAwareBuilder#update()} after all sub-builders
     * have been updated. One can update the properties of the created {@code T} instance as needed.
     */
    protected void updateData(final T collectedData) {
        // nothing to update
    }

    /**
     * Throws {@link IllegalStateException} if the data has not been created yet.
     */
    public final T getCreatedData() {
        // In the CREATED state the data exists but is not yet linked by updateData.
        switch (this.state) {
            case NEW:
                throw new IllegalStateException("Call creation before");
            default:
                // state UPDATED or CREATED
                return this.createdData;
        }
    }

    protected BuilderResolver getResolver() {
        if (this.resolver == null) {
            if (this.parentBuilder != null) {
                // Cached after the first lookup, so the parent's resolver must be reachable by the
                // first call.
                this.resolver = this.parentBuilder.getResolver();
            }

            if (this.resolver == null) {
                throw new IllegalStateException("Builder resolver not found in any of parent builders");
            }
        }
        return this.resolver;
    }

    protected AbstractCreationAwareBuilder<?> getParentBuilder() {
        return this.parentBuilder;
    }

}
