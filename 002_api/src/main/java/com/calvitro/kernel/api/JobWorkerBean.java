package com.calvitro.kernel.api;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Service to be implemented to get a method invocation on the frontend instance by the kernel.
 *
 */
public interface JobWorkerBean extends JobWorker, BeanNameAware {

    /**
     * Returns the name of the spring bean using this interface.
     *
     * @return the spring bean name of this worker bean.
     */
    String getBeanName();
}
