package com.calvitro.kernel.api;

/**
 * Event that is published to the frontend cluster if the kernel application has finished the scheduler startup process. This event has the newly registered kernel registry as
 * source.
 *
 */
public class KernelSchedulerInitializedEvent extends KernelLifecycleEvent {

    private static final long serialVersionUID = -9214506909792022863L;

    /**
     * The source is the newly registered kernel registry, as for the other kernel lifecycle
     * events.
     */
    public KernelSchedulerInitializedEvent(final Object source) {
        super(source);
    }
}
