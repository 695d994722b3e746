/*
 * Counts every product of the current tenant in a transaction opened on the injected transaction
 * manager. It records that count with the job's parameters as the job's status, for example "5
 * products, run " followed by the parameter. The status ends with the parameter's text, and
 * ExampleApp's polling relies on that to recognize its own run.
 */
package com.calvitro.kernel.example;

import com.calvitro.kernel.api.JobContext;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.StatefulJobWorkerBean;

import java.io.Serializable;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The example's job worker: counts the products of the job's tenant and records the count (and the job's parameters) as its status.
 */
public class ProductCountWorker implements StatefulJobWorkerBean
{
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are transient, so serializing the worker leaves them out, and a deserialized
	 * copy has them null until the setters run again.
	 */
	private transient PersistenceManager persistenceManager;
	private transient PlatformTransactionManager transactionManager;
	private String beanName;

	@Override
	public void execute(final Serializable params, final JobContext context)
	{
		final long count = new TransactionTemplate(transactionManager)
				.execute(status -> persistenceManager.createQuery(Product.class).count());
		// The params are concatenated, so a null parameter appears as "null".
		context.setStatus(count + " products, run " + params);
	}

	@Override
	public void setBeanName(final String name)
	{
		beanName = name;
	}

	@Override
	public String getBeanName()
	{
		return beanName;
	}

	public void setPersistenceManager(final PersistenceManager persistenceManager)
	{
		this.persistenceManager = persistenceManager;
	}

	public void setTransactionManager(final PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}
}
