package com.calvitro.kernel.api;

/**
 * Event that is published to the frontend cluster if the kernel application has finished the startup process. This event has the newly registered kernel registry as source.
 *
 */
public class KernelInitializedEvent extends KernelLifecycleEvent {

    private static final long serialVersionUID = -3967937718375585896L;

    /**
     * The source is the newly registered kernel registry, as the class contract states.
     */
    public KernelInitializedEvent(final Object source) {
        super(source);
    }

}
