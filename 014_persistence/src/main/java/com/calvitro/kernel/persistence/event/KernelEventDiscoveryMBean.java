/*
 * Exposes over JMX, through Spring's annotation-based export, how many threads of the kernel event
 * executor are active at the moment.
 */
package com.calvitro.kernel.persistence.event;

import com.calvitro.kernel.utils.TimeoutThreadPoolExecutor;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Class to expose Spring MBean to get number of active kernel event processing threads.
 * 
 */
@ManagedResource(objectName = "com.calvitro.kernel:name=NumberOfActiveKernelEventThreads", description = "Managed resource to get active thread counts for kernel events")
public class KernelEventDiscoveryMBean
{
	private TimeoutThreadPoolExecutor taskExecutor;

	@ManagedAttribute(description = "Number of active kernel event threads")
	public int getNumberOfActiveEventThread()
	{
		// Reads the live count from the executor on each access, so the executor must be set
		// before the attribute is read.
		return this.taskExecutor.getActiveCount();
	}

	public void setTaskExecutor(final TimeoutThreadPoolExecutor taskExecutor)
	{
		this.taskExecutor = taskExecutor;
	}
}
