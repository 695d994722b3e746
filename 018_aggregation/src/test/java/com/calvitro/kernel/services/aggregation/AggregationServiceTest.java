/*
 * Tests live aggregation: Sale objects on the JDBC engine are aggregated by region into
 * SalesByRegion values held in MongoDB. One context is built for the class, and four tenants are
 * created, one per test, so no test sees another's sales. Tests change Sale objects in
 * transactions of their own. They then poll with awaitAggregates, because the aggregates are
 * updated after commit on other threads. format turns a collection of aggregates into a sorted
 * "region=count/total/average" string, which keeps the comparisons independent of result order.
 */
package com.calvitro.kernel.services.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.AggregationRecalculationEvent;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.LiveData;
import com.calvitro.kernel.api.LiveDataRestrictions;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.aggregation.test.Sale;
import com.calvitro.kernel.services.aggregation.test.SalesByRegion;
import com.calvitro.kernel.stubs.mongodb.MongoDBStub;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Aggregates of SalesByRegion in MongoDB (stubs/mongodb in-process) over Sale objects on the JDBC engine
 * (in-memory HSQLDB), wired by kernel-aggregation-spring.xml; every test works in a tenant of its own.
 */
public class AggregationServiceTest
{
	/**
	 * How long awaitAggregates polls before its final assertion.
	 */
	private static final long TIMEOUT_MS = 30000;

	private static MongoDBStub mongo;
	private static ClassPathXmlApplicationContext ctx;
	private static AggregationService aggregationService;
	private static PersistenceManager pm;
	/**
	 * Each execute call opens and commits a transaction of its own; the commit is what sets off
	 * the live update.
	 */
	private static TransactionTemplate transaction;
	private static TenantContextService tenantContextService;

	@BeforeClass
	public static void initializeSystem()
	{
		mongo = new MongoDBStub(0).start();
		System.setProperty("persistence.engine.mongodb.url", mongo.getUrl());
		ctx = new ClassPathXmlApplicationContext("test-aggregation-context.xml");
		aggregationService = ctx.getBean("aggregationService", AggregationService.class);
		pm = ctx.getBean("persistenceManager", PersistenceManager.class);
		transaction = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));
		tenantContextService = ctx.getBean(TenantContextService.class);
		final InitializationService initializationService = ctx.getBean(InitializationService.class);
		initializationService.initializeSystem();
		// These four names are the tenants the tests pass to inTenant.
		initializationService.createTenants(new HashSet<>(Arrays.asList("live", "recalc", "read", "clear")));
	}

	@AfterClass
	public static void close()
	{
		if (ctx != null)
		{
			ctx.close();
		}
		mongo.stop();
		System.clearProperty("persistence.engine.mongodb.url");
	}

	@Test
	public void persistingUpdatingAndDeletingChangesTheLiveAggregate()
	{
		// North holds 10, 20 and 0, giving a count of 3, a total of 30 and an average of 10.0;
		// south holds 5.
		inTenant("live", () -> {
			createSale("north", 10);
			final HybrisId b = createSale("north", 20);
			createSale("north", 0);
			final HybrisId c = createSale("south", 5);
			awaitAggregates("{north=3/30/10.0, south=1/5/5.0}");

			// b goes from 20 to 50, so north totals 10 + 50 + 0 = 60 with an average of 20.0.
			update(b, sale -> sale.setAmount(50));
			awaitAggregates("{north=3/60/20.0, south=1/5/5.0}");

			// to another group with another amount: the old amount leaves north, the new one joins south
			update(b, sale -> {
				// North keeps 10 and 0, giving 2/10/5.0; south now holds 5 and 15, giving
				// 2/20/10.0.
				sale.setRegion("south");
				sale.setAmount(15);
			});
			awaitAggregates("{north=2/10/5.0, south=2/20/10.0}");

			// Deleting c (south, 5) leaves south with only 15, giving 1/15/15.0.
			transaction.execute(status -> {
				pm.remove(pm.<Sale> get(c));
				return null;
			});
			awaitAggregates("{north=2/10/5.0, south=1/15/15.0}");
			return null;
		});
	}

	@Test
	public void recalculationRebuildsTheAggregateFromSql()
	{
		// A group value with a space and an ampersand, which has to survive both the live path and
		// the recalculation.
		final String region = "Rhine & Main";
		inTenant("recalc", () -> {
			createSale(region, 10);
			createSale(region, 15);
			awaitAggregates("{Rhine & Main=2/25/12.5}");
			// a stale live aggregate
			final SynchronizationInfo info = ctx.getBean(LiveDataSynchronizer.class).getSynchronizationInfo(SalesByRegion.class.getName());
			// Adds 1000 to the live total of this region directly, bypassing any Sale. The
			// aggregate reads 25 + 1000 = 1025 while the count and average stay 2 and 12.5, so it
			// no longer matches the sales.
			ctx.getBean("liveData", LiveData.class).increment(info.getLiveDataNameForRead(), "total", 1000, region);
			awaitAggregates("{Rhine & Main=2/1025/12.5}");
			return null;
		});

		// as the init app asks for it: a job per tenant and POJO, run by Quartz
		ctx.publishEvent(new AggregationRecalculationEvent(this, Collections.singleton("recalc"),
				Collections.singleton(SalesByRegion.class.getName())));

		// The recalculation job runs asynchronously, so this polls until the total is back to 25.
		inTenant("recalc", () -> {
			awaitAggregates("{Rhine & Main=2/25/12.5}");
			// live updates go on in the recalculated aggregate
			createSale(region, 20);
			// 10 + 15 + 20 = 45 across 3 sales, an average of 15.0.
			awaitAggregates("{Rhine & Main=3/45/15.0}");
			return null;
		});
	}

	@Test
	public void getAggregatesAndCriteriaQueriesReadTheRestrictedGroup()
	{
		inTenant("read", () -> {
			createSale("north", 1);
			createSale("south", 2);
			createSale("west", 3);
			awaitAggregates("{north=1/1/1.0, south=1/2/2.0, west=1/3/3.0}");

			// Passing a group restricts the result to that region alone.
			final Collection<SalesByRegion> south = aggregationService.getAggregates(SalesByRegion.class, "south");
			assertEquals("{south=1/2/2.0}", format(south));
			final SalesByRegion west = aggregationService.getAggregate(SalesByRegion.class, "west");
			assertEquals(Long.valueOf(3), west.getTotal());
			assertEquals("{north=1/1/1.0}", format(aggregationService.createCriteriaQuery(SalesByRegion.class)
					.where(LiveDataRestrictions.groups("north")).resultList()));
			return null;
		});
	}

	@Test
	public void clearAggregatesEmptiesAGroupOrAll()
	{
		inTenant("clear", () -> {
			createSale("north", 1);
			createSale("south", 2);
			awaitAggregates("{north=1/1/1.0, south=1/2/2.0}");

			// Asserted without waiting, so clearing must take effect before the call returns.
			aggregationService.clearAggregates(SalesByRegion.class, "north");
			assertEquals("{south=1/2/2.0}", format(aggregationService.getAggregates(SalesByRegion.class)));
			aggregationService.clearAggregates(SalesByRegion.class);
			assertTrue(aggregationService.getAggregates(SalesByRegion.class).isEmpty());
			return null;
		});
	}

	/**
	 * One transaction per sale, so each sale commits, and is aggregated, on its own.
	 */
	private static HybrisId createSale(final String region, final int amount)
	{
		return transaction.execute(status -> {
			final Sale sale = pm.create(Sale.class);
			sale.setRegion(region);
			sale.setAmount(amount);
			pm.flush();
			return sale.getId();
		});
	}

	private static void update(final HybrisId id, final Consumer<Sale> change)
	{
		transaction.execute(status -> {
			change.accept(pm.<Sale> get(id));
			return null;
		});
	}

	/**
	 * Waits for the live updates (they run after the commit, on other threads) until the aggregates read
	 * region=count/total/average.
	 */
	private static void awaitAggregates(final String expected)
	{
		// Polls every 50 ms until the formatted aggregates match or time runs out. The assertion
		// after the loop fails with both strings if they never matched.
		final long end = System.currentTimeMillis() + TIMEOUT_MS;
		String actual = format(aggregationService.getAggregates(SalesByRegion.class));
		while (!expected.equals(actual) && System.currentTimeMillis() < end)
		{
			sleep();
			actual = format(aggregationService.getAggregates(SalesByRegion.class));
		}
		assertEquals(expected, actual);
	}

	private static String format(final Collection<SalesByRegion> aggregates)
	{
		// TreeMap sorts by region, so the string does not depend on the order the service returns;
		// toString gives "{north=..., south=...}".
		final TreeMap<String, String> byRegion = new TreeMap<>();
		for (final SalesByRegion aggregate : aggregates)
		{
			byRegion.put(aggregate.getRegion(), aggregate.getCount() + "/" + aggregate.getTotal() + "/" + aggregate.getAverage());
		}
		return byRegion.toString();
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (final InterruptedException e)
		{
			// Restores the interrupt flag; the polling loop still goes on until it matches or
			// times out.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The same tenant wrapping as TestKernel.inTenant, but it takes a Supplier, so the work needs
	 * no checked exceptions.
	 */
	private static <T> T inTenant(final String tenant, final Supplier<T> work)
	{
		return tenantContextService.executeWithTenant(new TenantContextTemplate<T>(tenant)
		{
			@Override
			public T execute()
			{
				return work.get();
			}
		});
	}
}
