/*
 * Runs one demonstration from start to finish. main picks a Spring context from system properties,
 * initializes the system and the tenant, and then calls run with the tenant bound to the thread.
 * Each step of run goes through inTransaction, so each step commits on its own: the id given at
 * flush in the first step is loaded, queried, bulk-updated and removed in later transactions.
 * Every query restricted by like on the run id sees only this run's products. The aggregate reads
 * and the job happen only when the chosen context defines their beans.
 */
package com.calvitro.kernel.example;

import static com.calvitro.kernel.api.query.ChainExpressionImpl.like;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.AbstractBaseJob;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.JobSchedulerService;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.Restrictions;
import com.calvitro.kernel.api.Worker;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.scheduler.WorkerExecutorJobFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The library's example: in the tenant given on the command line it stores, loads, queries, updates and deletes
 * products and a category through the {@link PersistenceManager}, then runs a job once, and prints every step.
 * <p>
 * On the JDBC engine (HSQLDB file database, META-INF/example-spring.xml) by default; with -Dexample.engine=mongo on
 * MongoDB (META-INF/example-mongo-spring.xml); with -Dexample.aggregation=true on JDBC with the aggregate
 * {@link ProductsByAvailability} in MongoDB (META-INF/example-aggregation-spring.xml), which it reads live and after a
 * recalculation. Every run stores products of its own, so it can run again.
 */
public final class ExampleApp
{
	private final ClassPathXmlApplicationContext ctx;
	private final PersistenceManager pm;
	/**
	 * One template serves every step; each execute call is a separate transaction on the context's
	 * transactionManager bean.
	 */
	private final TransactionTemplate transaction;

	private ExampleApp(final ClassPathXmlApplicationContext ctx)
	{
		this.ctx = ctx;
		this.pm = ctx.getBean("persistenceManager", PersistenceManager.class);
		this.transaction = new TransactionTemplate(ctx.getBean("transactionManager", PlatformTransactionManager.class));
	}

	public static void main(final String[] args) throws Exception
	{
		// Only exactly one argument, the tenant, is accepted; anything else prints the usage and
		// exits with status 2.
		if (args.length != 1)
		{
			System.err.println("usage: ExampleApp <tenant>   (-Dexample.engine=jdbc|mongo, -Dexample.aggregation=true)");
			System.exit(2);
		}
		final String tenant = args[0];
		final String engine = System.getProperty("example.engine", "jdbc");
		// Mongo takes precedence, so with example.engine=mongo the aggregation property is
		// ignored, and any other engine value loads a JDBC context. The try-with-resources block
		// closes the context after the run or on failure.
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("mongo".equals(engine)
				? "META-INF/example-mongo-spring.xml"
				: Boolean.getBoolean("example.aggregation") ? "META-INF/example-aggregation-spring.xml" : "META-INF/example-spring.xml"))
		{
			System.out.println("engine: " + engine);
			final ExampleApp app = new ExampleApp(ctx);
			// Initialization runs before any tenant is bound, so the tenant it creates already
			// exists when run executes inside executeWithTenant.
			app.initialize(tenant);
			ctx.getBean(TenantContextService.class).executeWithTenant(new TenantContextTemplate<Void>(tenant)
			{
				@Override
				public Void execute() throws Exception
				{
					app.run(tenant);
					return null;
				}
			});
		}
	}

	private void initialize(final String tenant)
	{
		// initializeSystem runs only on a system that is not yet initialized, but
		// createTenantIfNotExist runs every time, so repeating a tenant name does no harm.
		final InitializationService initializationService = ctx.getBean(InitializationService.class);
		if (!initializationService.isInitialized())
		{
			initializationService.initializeSystem();
			System.out.println("system: initialised");
		}
		else
		{
			System.out.println("system: already initialised, up to date " + initializationService.isUpToDate());
		}
		initializationService.createTenantIfNotExist(tenant);
		System.out.println("tenants: " + initializationService.getInitializedTenants());
	}

	private void run(final String tenant) throws Exception
	{
		// the codes of this run's objects start with the run's id
		final String run = Long.toString(System.currentTimeMillis(), 36);

		// Creates one category and five products. Product 3, for example, gets quantity 3, a price
		// of 22.90 EUR, the tags wood and odd, a Berlin stock of 30 and the color blue. Only the
		// id of product 1 is returned, and it is read after the flush.
		final HybrisId chairId = inTransaction(() -> {
			final Category category = pm.create(Category.class);
			category.setCode(run + "-chairs");
			Product first = null;
			for (int i = 1; i <= 5; i++)
			{
				final Product product = pm.create(Product.class);
				product.setCode(run + "-chair" + i);
				product.setName("Chair " + i, Locale.ENGLISH);
				product.setName("Stuhl " + i, Locale.GERMAN);
				product.setQuantity(i);
				product.setPrice(new Money(new BigDecimal("19.90").add(BigDecimal.valueOf(i)), "EUR"));
				product.setTags(new HashSet<>(Arrays.asList("wood", i % 2 == 0 ? "even" : "odd")));
				product.setStock(Collections.singletonMap("berlin", i * 10));
				product.setCategory(category);
				product.setProperty("color", i % 2 == 0 ? "red" : "blue");
				// Only the product of i = 1 is kept; later iterations leave first unchanged.
				first = first == null ? product : first;
			}
			// ids are given when the objects are stored
			pm.flush();
			return first.getId();
		});
		System.out.println("created: category " + run + "-chairs with 5 products, first " + chairId);
		// getBeansOfType is checked first because getBean throws when the context has no such
		// bean.
		final AggregationService aggregationService = ctx.getBeansOfType(AggregationService.class).isEmpty() ? null
				: ctx.getBean(AggregationService.class);
		if (aggregationService != null)
		{
			// the events of the commit update the aggregate on other threads: a moment later
			Thread.sleep(1000);
			System.out.println("aggregates, live: " + aggregationService.getAggregates(ProductsByAvailability.class));
		}

		inTransaction(() -> {
			// Loads the first product in a new transaction by the id from the first step; its
			// category's product count is expected to be 5.
			final Product chair = pm.get(chairId);
			System.out.println("loaded: " + chair.getCode() + " name " + chair.getName(Locale.ENGLISH) + " / "
					+ chair.getName(Locale.GERMAN) + ", quantity " + chair.getQuantity() + ", price "
					+ chair.getPrice().getAmount() + " " + chair.getPrice().getCurrency() + ", " + chair.getAvailability()
					+ ", tags " + chair.getTags() + ", stock " + chair.getStock() + ", color " + chair.getProperty("color")
					+ ", category " + chair.getCategory().getCode() + " with " + chair.getCategory().getProducts().size()
					+ " products");
			return null;
		});

		inTransaction(() -> {
			// The run's quantities are 1 to 5, so "greater than 2, descending" gives chair5,
			// chair4, chair3. The page query sorts chair1..chair5 and, with offset 2 and max 2,
			// gives chair3 and chair4. The tenant-wide count also includes products of earlier
			// runs.
			final List<Product> found = pm.createCriteriaQuery(Product.class)
					.where(Restrictions.like(Product.CODE, run + "-%")).and(Restrictions.gt(Product.QUANTITY, 2))
					.order(Product.QUANTITY, false).resultList();
			System.out.println("query quantity > 2, by quantity descending: " + codes(found));
			System.out.println("query page 2 (size 2), by code: " + codes(pm.createQuery(Product.class)
					.where(like(Product.CODE, run + "-%")).order(Product.CODE).setOffset(2).setMax(2).resultList()));
			System.out.println("count of this run: " + pm.createQuery(Product.class).where(like(Product.CODE, run + "-%")).count()
					+ ", of the tenant: " + pm.createQuery(Product.class).count());
			return null;
		});

		inTransaction(() -> {
			// The bulk update sets SOLD_OUT on chair1 and chair2 directly, so it is expected to
			// report 2.
			final int updated = pm.createUpdateQuery(Product.class).setValue(Product.AVAILABILITY, Availability.SOLD_OUT)
					.where(Restrictions.in(Product.CODE, run + "-chair1", run + "-chair2")).execute();
			System.out.println("update query, chair1 and chair2 sold out: " + updated + " updated");
			return null;
		});

		inTransaction(() -> {
			// The removal of chair1 commits in its own transaction before the next step counts, so
			// the check sees the committed delete, and sold out is expected to list only chair2.
			pm.remove(chairId);
			return null;
		});
		inTransaction(() -> {
			System.out.println("deleted: " + run + "-chair1, found afterwards "
					+ pm.createQuery(Product.class).where(like(Product.CODE, run + "-chair1")).count() + "; sold out now: "
					+ codes(pm.createCriteriaQuery(Product.class)
					.where(Restrictions.like(Product.CODE, run + "-%"))
					.and(Restrictions.eq(Product.AVAILABILITY, Availability.SOLD_OUT)).resultList()));
			return null;
		});

		if (aggregationService != null)
		{
			// the update query set availabilities without events, which the live aggregate did not see
			aggregationService.recalculateAggregation(ProductsByAvailability.class);
			System.out.println("aggregates, recalculated from SQL: " + aggregationService.getAggregates(ProductsByAvailability.class)
					+ "; sold out: " + aggregationService.getAggregate(ProductsByAvailability.class, Availability.SOLD_OUT));
		}

		// The job step needs the scheduler bean; contexts without one skip it.
		if (!ctx.getBeansOfType(JobSchedulerService.class).isEmpty())
		{
			runJob(tenant, run);
		}
		else
		{
			System.out.println("job: skipped, the scheduler keeps its tables in the JDBC database");
		}
	}

	/**
	 * Runs a job of the worker productCountWorker once in the tenant, waits for the status it records (it ends with
	 * the job's parameter, the run's id) and deletes the job, which Quartz keeps stored otherwise.
	 */
	private void runJob(final String tenant, final String run) throws InterruptedException
	{
		final JobSchedulerService jobs = ctx.getBean(JobSchedulerService.class);
		// The job carries the run id as its parameter, and the worker's status ends with that
		// parameter. The loop below polls up to 300 times at 100 ms, about 30 seconds, until the
		// status ends with this run's id. A status left over from an earlier run ends with a
		// different id and is not taken as done. On timeout, the last status read is printed as it
		// is.
		final AbstractBaseJob job = WorkerExecutorJobFactory.createExecutorJob(
				ctx.getBean("productCountWorker", Worker.class), "productCount", tenant, run);
		job.setRegisterOnStartup(false);
		jobs.runOnce(job);
		Serializable status = null;
		for (int i = 0; i < 300 && (status == null || !status.toString().endsWith(run)); i++)
		{
			Thread.sleep(100);
			status = jobs.getStatus("productCount");
		}
		System.out.println("job productCount run once, status: " + status + "; deleted " + jobs.delete(job));
	}

	private static List<String> codes(final Iterable<Product> products)
	{
		// Keeps the order in which the query returned the products.
		final List<String> codes = new ArrayList<>();
		for (final Product product : products)
		{
			codes.add(product.getCode());
		}
		return codes;
	}

	/**
	 * A Callable lets the lambdas throw checked exceptions. Runtime exceptions pass through
	 * unchanged, and checked ones are wrapped in IllegalStateException, so TransactionTemplate
	 * sees an unchecked exception and rolls back. Otherwise the callable's result is returned from
	 * execute.
	 */
	private <T> T inTransaction(final Callable<T> work)
	{
		return transaction.execute(status -> {
			try
			{
				return work.call();
			}
			catch (final RuntimeException e)
			{
				throw e;
			}
			catch (final Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
	}
}
