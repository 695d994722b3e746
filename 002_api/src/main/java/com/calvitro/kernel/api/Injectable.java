package com.calvitro.kernel.api;

/**
 * This interface is implemented by components which can receive services from the kernel. For example, the DistributedApplication can inject a JobSchedulerService into a
 * JobWorker allowing the job worker to easily reschedule itself for another time.
 *
 */
public interface Injectable<T extends ManagedObject> {

    /**
     * Receives the managed item the kernel hands to this component.
     */
    void inject(T item);
}
