package com.calvitro.kernel.api;

/**
 * Represents the lifecycle events of the kernel which need to be propagated to the frontend instances.
 *
 */
public class KernelLifecycleEvent extends DistributedApplicationEvent {

    private static final long serialVersionUID = -3967937718375585896L;

    /**
     * The source is passed unchanged to DistributedApplicationEvent; subclasses define what it is.
     */
    public KernelLifecycleEvent(final Object source) {
        super(source);
    }

}
