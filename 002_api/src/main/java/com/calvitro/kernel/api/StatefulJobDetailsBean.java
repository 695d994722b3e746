/*
 * Describes a job whose worker is a named bean: the injected worker supplies only its bean name,
 * and getWorker looks up that name in the application context on every call, so
 * setApplicationContext must run before getWorker or toString.
 */
package com.calvitro.kernel.api;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class StatefulJobDetailsBean extends AbstractJobDetailsBean implements JobDetails, ApplicationContextAware, BeanNameAware {

	private StatefulJobWorkerBean worker;

	private transient ApplicationContext applicationContext;


	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public final StatefulJobWorkerBean getWorker() {
		// The context field is transient, so after deserialization it stays null until the context
		// is set again.
		return applicationContext.getBean(worker.getBeanName(), StatefulJobWorkerBean.class);
	}

	@Required
	public void setWorker(final StatefulJobWorkerBean worker) {
		this.worker = worker;
	}

	@Override
	public String toString() {
		return "BeanJob<" + getWorker().getBeanName() + ">(" + getTenant() + "/" + getJobName() + ")";
	}
}
