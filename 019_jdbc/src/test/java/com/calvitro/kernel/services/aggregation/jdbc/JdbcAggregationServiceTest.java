/*
 * Checks the JDBC aggregation service end to end: a Spring context is started, the system and one
 * tenant are initialized, and then, inside that tenant's context, sales are stored in transactions
 * and read back as SalesByRegion aggregates. Each result is turned by format into a string sorted
 * by region, so the assertions do not depend on the order in which the service returns its rows.
 * The context is closed by try-with-resources when the test ends.
 */
package com.calvitro.kernel.services.aggregation.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.AggregationService;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.aggregation.jdbc.test.Sale;
import com.calvitro.kernel.services.aggregation.jdbc.test.SalesByRegion;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * jdbcAggregationService, wired by kernel-aggregation-jdbc-spring.xml, over Sale objects on the JDBC engine
 * (in-memory HSQLDB).
 */
public class JdbcAggregationServiceTest
{
	private static final String TENANT = "tenant1";

	@Test
	public void aggregatesAreQueriedFromSql()
	{
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("test-aggregation-jdbc-context.xml"))
		{
			final InitializationService initializationService = ctx.getBean(InitializationService.class);
			initializationService.initializeSystem();
			initializationService.createTenants(Collections.singleton(TENANT));
			final AggregationService aggregationService = ctx.getBean("jdbcAggregationService", AggregationService.class);
			final PersistenceManager pm = ctx.getBean("persistenceManager", PersistenceManager.class);
			final TransactionTemplate transaction = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));

			ctx.getBean(TenantContextService.class).executeWithTenant(new TenantContextTemplate<Void>(TENANT)
			{
				@Override
				public Void execute()
				{
					// The sales are written in their own transaction, which TransactionTemplate
					// commits when the callback returns, before any aggregate is queried.
					transaction.execute(status -> {
						createSale(pm, "north", 10);
						createSale(pm, "north", 15);
						createSale(pm, "south", 5);
						return null;
					});

					// North has two sales, 10 and 15: count 2, total 25, average 25 / 2 = 12.5.
					// South has one sale of 5, so it reads 1/5/5.0.
					assertEquals("{north=2/25/12.5, south=1/5/5.0}", format(aggregationService.getAggregates(SalesByRegion.class)));
					// Passing the group value "north" limits the result to that one region.
					assertEquals("{north=2/25/12.5}", format(aggregationService.getAggregates(SalesByRegion.class, "north")));
					// a group without objects: an empty POJO
					assertNull(aggregationService.getAggregate(SalesByRegion.class, "east").getCount());

					// createCriteriaQuery's query has the service's TTL, like getAggregates: none here, so no caching
					assertEquals("{north=2/25/12.5, south=1/5/5.0}",
							format(aggregationService.createCriteriaQuery(SalesByRegion.class).resultList()));
					transaction.execute(status -> {
						createSale(pm, "south", 7);
						return null;
					});
					// The query sees the new sale, so south becomes 2 sales with total 5 + 7 = 12
					// and average 6.0, while north is unchanged.
					assertEquals("{north=2/25/12.5, south=2/12/6.0}",
							format(aggregationService.createCriteriaQuery(SalesByRegion.class).resultList()));
					return null;
				}
			});
		}
	}

	private static void createSale(final PersistenceManager pm, final String region, final int amount)
	{
		final Sale sale = pm.create(Sale.class);
		sale.setRegion(region);
		sale.setAmount(amount);
	}

	/**
	 * Keys each aggregate by region in a TreeMap, so the output is sorted by region name, and
	 * writes the value as count/total/average; a second aggregate with the same region would
	 * overwrite the first.
	 */
	private static String format(final Collection<SalesByRegion> aggregates)
	{
		final TreeMap<String, String> byRegion = new TreeMap<>();
		for (final SalesByRegion aggregate : aggregates)
		{
			byRegion.put(aggregate.getRegion(), aggregate.getCount() + "/" + aggregate.getTotal() + "/" + aggregate.getAverage());
		}
		return byRegion.toString();
	}
}
