package com.calvitro.kernel.api;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The details of a scheduled job provided via a spring configuration. The worker is a {@link JobWorkerBean} looked up from the application context.
 *
 */
public class JobDetailsBean extends AbstractJobDetailsBean implements JobDetails, ApplicationContextAware, BeanNameAware {

    private JobWorkerBean worker;
    /**
     * Marked transient, so the context is left out of any serialized form. getWorker needs
     * setApplicationContext to have run first.
     */
    private transient ApplicationContext applicationContext;

    /**
     * Set the ApplicationContext that this object runs in. Normally this call will be used to initialize the object.
     *
     * @param applicationContext
     *            the ApplicationContext object to be used by this object
     * @throws org.springframework.beans.BeansException
     *             if thrown by application context methods
     */
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public final JobWorkerBean getWorker() {
        // The injected worker supplies only its bean name. The bean is looked up again from the
        // context on every call.
        return applicationContext.getBean(worker.getBeanName(), JobWorkerBean.class);
    }

    @Required
    public void setWorker(final JobWorkerBean worker) {
        this.worker = worker;
    }

    @Override
    public String toString() {
        // This goes through getWorker, so it also requires the application context.
        return "BeanJob<" + getWorker().getBeanName() + ">(" + getTenant() + "/" + getJobName() + ")";
    }

}
