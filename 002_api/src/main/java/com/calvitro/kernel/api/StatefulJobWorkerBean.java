package com.calvitro.kernel.api;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Workers of the stateful jobs may implement this to signal that the worker is a named bean in the
 * application context.
 * Some type of job creation process may depend on the bean name.
 */
public interface StatefulJobWorkerBean extends StatefulJobWorker, BeanNameAware {

	/**
	 * Returns the name (bean ID in the spring application context) of this {@link StatefulJobWorkerBean}.
	 *
	 * @return internal name (bean ID, bean name)
	 */
	String getBeanName();
}
