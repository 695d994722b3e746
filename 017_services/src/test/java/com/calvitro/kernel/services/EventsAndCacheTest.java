/*
 * Runs two kernel nodes in one JVM from the same Spring XML and checks what each node sees of its
 * own writes and of the other node. The tests cover kernel events for item creates, updates and
 * deletes, and application events published locally or across the cluster. They also cover entity
 * and query results served from the region cache until a kernel write invalidates them, paged
 * cached queries, and cluster-wide counters. All item work runs on node 1 in tenant1, each call in
 * its own transaction through inTransaction. A Recorder bean on each node queues what that node
 * receives, so tests can wait on it.
 */
package com.calvitro.kernel.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvitro.kernel.api.DistributedApplicationEvent;
import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.KernelEvent;
import com.calvitro.kernel.api.KernelEventAware;
import com.calvitro.kernel.api.KernelEventType;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.Restrictions;
import com.calvitro.kernel.api.annotations.KernelEventHandler;
import com.calvitro.kernel.api.query.ChainExpressionImpl;
import com.calvitro.kernel.api.query.QueryBuilder;
import com.calvitro.kernel.regioncache.CacheCounterService;
import com.calvitro.kernel.regioncache.PageRequest;
import com.calvitro.kernel.services.eventstest.EventItem;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Two kernel nodes in this JVM (test-events-cache-context.xml twice: one database, one JGroups cluster on
 * 127.0.0.1): kernel events, distributed application events, the region cache and the cluster counters.
 */
public class EventsAndCacheTest
{
	private static final String TENANT = "tenant1";

	private static ClassPathXmlApplicationContext node1;
	private static ClassPathXmlApplicationContext node2;
	private static PersistenceManager pm;

	@BeforeClass
	public static void start()
	{
		// A fresh cluster name per run keeps the two nodes from joining a cluster of another run
		// on the same machine; it is set before either node starts and cleared in stop.
		System.setProperty("kernel.jgroups.clusterName", "events-cache-test-" + UUID.randomUUID());
		node1 = TestKernel.start("test-events-cache-context.xml", TENANT);
		// Node 2 is a plain context from the same XML, started after node 1 and used only for its
		// recorder and its counters.
		node2 = new ClassPathXmlApplicationContext("test-events-cache-context.xml");
		pm = node1.getBean("persistenceManager", PersistenceManager.class);
	}

	@AfterClass
	public static void stop()
	{
		// Node 2 is closed first, then node 1; either may be null if start failed midway.
		for (final ClassPathXmlApplicationContext node : new ClassPathXmlApplicationContext[] { node2, node1 })
		{
			if (node != null)
			{
				node.close();
			}
		}
		System.clearProperty("kernel.jgroups.clusterName");
	}

	@Test
	public void kernelEventHandlerSeesCreateUpdateAndDelete() throws InterruptedException
	{
		final BlockingQueue<KernelEvent> events = node1.getBean(Recorder.class).kernelEvents;
		final HybrisId id = inTransaction(() -> createItem("events", 1).getId());
		assertEvent(KernelEventType.CREATE, id, events);

		setQuantity(id, 2);
		assertEvent(KernelEventType.UPDATE, id, events);

		inTransaction(() -> {
			pm.remove(id);
			return null;
		});
		assertEvent(KernelEventType.DELETE, id, events);
	}

	@Test
	public void distributedEventReachesTheOtherNodeOnly() throws InterruptedException
	{
		final EventService eventService = node1.getBean(EventService.class);
		// false keeps the event on this node, while true also sends it to the cluster.
		eventService.publishEvent(new TestEvent(this, "kept here"), false);
		eventService.publishEvent(new TestEvent(this, "sent"), true);

		final BlockingQueue<TestEvent> here = node1.getBean(Recorder.class).testEvents;
		// Both events arrive at node 1's recorder in publish order, and the distributed one still
		// reads as local here.
		assertEquals("kept here", here.poll(10, TimeUnit.SECONDS).text);
		final TestEvent local = here.poll(10, TimeUnit.SECONDS);
		assertEquals("sent", local.text);
		assertTrue(local.isLocal());

		// the first to arrive at node 2 is the one sent; it reads as not local there
		final TestEvent arrived = node2.getBean(Recorder.class).testEvents.poll(10, TimeUnit.SECONDS);
		assertNotNull(arrived);
		assertEquals("sent", arrived.text);
		assertFalse(arrived.isLocal());
		// Node 1 receives the sent event only once: nothing comes back from node 2.
		assertTrue(here.isEmpty());
	}

	@Test
	public void cachedLoadAndQueryAreServedUntilAWriteInvalidatesThem() throws Exception
	{
		final HybrisId id = inTransaction(() -> createItem("cached", 1).getId());
		// the create's own event, which drops cached queries, is handled before the query is cached
		assertEvent(KernelEventType.CREATE, id, node1.getBean(Recorder.class).kernelEvents);
		// The first load and the first query fill the cache with quantity 1.
		assertEquals(1, loadQuantity(id));
		assertEquals(1, queryQuantity());

		// changed behind the kernel's back: the cache still answers
		new JdbcTemplate(node1.getBean(DataSource.class)).update("UPDATE \"eventstest_item\" SET \"quantity\" = 5 WHERE \"code\" = ?",
				"cached");
		// The JDBC update raises no kernel event, so both answers still come from the cache: 1,
		// not 5.
		assertEquals(1, loadQuantity(id));
		assertEquals(1, queryQuantity());

		setQuantity(id, 2);
		// A write through the kernel is seen at once by the entity load.
		assertEquals(2, loadQuantity(id));
		// cached queries are dropped by the kernel event handler, after the commit
		TestKernel.await(() -> queryQuantity() == 2);
		assertEquals(2, queryQuantity());
	}

	@Test
	public void pagesOfACachedQueryAreCachedApart()
	{
		inTransaction(() -> {
			// Codes page1 to page4 get quantities 1 to 4. Ordered by code in pages of two, page 0
			// holds 1 and 2, and page 1 holds 3 and 4.
			for (int i = 1; i <= 4; i++)
			{
				createItem("page" + i, i);
			}
			return null;
		});
		assertEquals(Arrays.asList(1, 2), pageQuantities(0));
		assertEquals(Arrays.asList(3, 4), pageQuantities(1));
	}

	@Test
	public void pagesOfAQueryOnTheCacheAnswerTheirOwnRows()
	{
		inTransaction(() -> {
			// Codes use0 to use5 get quantities 0 to 5. Ordered by code, offset 3 with max 1
			// selects use3 alone.
			for (int i = 0; i <= 5; i++)
			{
				createItem("use" + i, i);
			}
			return null;
		});
		assertEquals(Arrays.asList(3), useQuantities(3, 1));
		// the cache holds row 3 only: rows 2 and 4 are read, row 3 is taken from the cache
		assertEquals(Arrays.asList(2, 3, 4), useQuantities(2, 3));
	}

	@Test
	public void countersOnTwoNodesSeeEachOthersIncrements()
	{
		final CacheCounterService counters1 = node1.getBean(CacheCounterService.class);
		final CacheCounterService counters2 = node2.getBean(CacheCounterService.class);
		// hits is incremented once on each node and misses once on node 2, so both nodes then read
		// hits 2 and misses 1.
		counters1.increment("hits", TENANT);
		counters2.increment("hits", TENANT);
		counters2.increment("misses", TENANT);

		assertArrayEquals(new long[] { 2, 1 }, counters1.get(new String[] { "hits", "misses" }, TENANT));
		assertArrayEquals(new long[] { 2, 1 }, counters2.get(new String[] { "hits", "misses" }, TENANT));
		// Counters are kept per tenant: tenant2 was never incremented and reads 0.
		assertArrayEquals(new long[] { 0 }, counters2.get(new String[] { "hits" }, "tenant2"));
	}

	/**
	 * The next event on the item (those of other tests' items are skipped) is of the given type.
	 */
	private static void assertEvent(final KernelEventType type, final HybrisId id, final BlockingQueue<KernelEvent> events)
			throws InterruptedException
	{
		// Each poll waits up to 10 s, and a null fails with a message such as "no CREATE event".
		// Events for other items are taken off the queue and dropped.
		KernelEvent event;
		do
		{
			event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + type + " event", event);
		}
		while (!id.equals(event.getHybrisId()));
		assertEquals(type, event.getEventType());
	}

	private static void setQuantity(final HybrisId id, final int quantity)
	{
		inTransaction(() -> {
			// Loads the item by id and changes its quantity, in a transaction of its own.
			pm.<EventItem> get(id).setQuantity(quantity);
			return null;
		});
	}

	private static int loadQuantity(final HybrisId id)
	{
		return inTransaction(() -> pm.<EventItem> get(id).getQuantity());
	}

	private static int queryQuantity()
	{
		// Cacheable query for the item coded "cached"; it takes the first result, so that item
		// must exist.
		return inTransaction(() -> pm.createCriteriaQuery(EventItem.class).where(Restrictions.eq(EventItem.CODE, "cached"))
				.setCacheable(true).resultList().get(0).getQuantity());
	}

	private static List<Integer> pageQuantities(final int page)
	{
		// Pages of two, ordered by code, so each page index always selects the same rows.
		return inTransaction(() -> pm.createCriteriaQuery(EventItem.class).where(Restrictions.startsWith(EventItem.CODE, "page"))
				.order(EventItem.CODE).setCacheable(true).resultList(new PageRequest(page, 2)).getContent().stream()
				.map(EventItem::getQuantity).collect(Collectors.toList()));
	}

	private static List<Integer> useQuantities(final int offset, final int max)
	{
		// Uses CacheMode.USE with an offset and a max; the iterable result is streamed into a list
		// of quantities.
		return inTransaction(() -> StreamSupport.stream(pm.createQuery(EventItem.class).where(ChainExpressionImpl.like(EventItem.CODE, "use%"))
				.order(EventItem.CODE).setOffset(offset).setMax(max).cacheMode(QueryBuilder.CacheMode.USE).resultList().spliterator(), false)
				.map(EventItem::getQuantity).collect(Collectors.toList()));
	}

	private static EventItem createItem(final String code, final int quantity)
	{
		// Must run inside a transaction, as all its callers do; flush writes the item before it is
		// returned.
		final EventItem item = pm.create(EventItem.class);
		item.setCode(code);
		item.setQuantity(quantity);
		pm.flush();
		return item;
	}

	/**
	 * Runs the work in a transaction of its own in the test tenant on node 1.
	 */
	private static <T> T inTransaction(final Supplier<T> work)
	{
		// TestKernel runs the work on node 1 with TENANT and returns its result.
		return TestKernel.inTransaction(node1, TENANT, work);
	}

	/**
	 * An event of the test, distributed or not.
	 */
	public static class TestEvent extends DistributedApplicationEvent
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Read directly by the tests; it travels with the event to node 2.
		 */
		private final String text;

		public TestEvent(final Object source, final String text)
		{
			super(source);
			this.text = text;
		}
	}

	/**
	 * Records the kernel events of EventItem and the test events of its node.
	 */
	public static class Recorder implements KernelEventAware, ApplicationListener<TestEvent>
	{
		/**
		 * There is one Recorder per node, so each node has its own pair of queues; they are
		 * unbounded, so the handlers never block.
		 */
		private final BlockingQueue<KernelEvent> kernelEvents = new LinkedBlockingQueue<>();
		private final BlockingQueue<TestEvent> testEvents = new LinkedBlockingQueue<>();

		/**
		 * Only EventItem events are handed to this method.
		 */
		@KernelEventHandler(typeCodes = "EventItem")
		public void onEvent(final KernelEvent event)
		{
			kernelEvents.add(event);
		}

		@Override
		public void onApplicationEvent(final TestEvent event)
		{
			testEvents.add(event);
		}
	}
}
