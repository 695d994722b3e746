package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * A worker that only has access to stateful uow. Only one instance of this worker will exist per tenant and it will be
 * shared between threads so make it thread safe and avoid storing non-trivial state in it.
 */
public interface StatefulJobWorker extends Worker {
	/**
	 * Calling this method will work as the statefulUow is bound to current thread.
	 * The last argument is job context.
	 */
	void execute(Serializable arg, JobContext context);
}
