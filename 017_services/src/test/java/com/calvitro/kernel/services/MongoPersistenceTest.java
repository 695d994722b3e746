/*
 * Exercises the kernel on the MongoDB engine through one Spring context and one tenant, shared by
 * every test through static fields set up once in start. Each test step runs in its own
 * transaction by way of inTransaction, so every step commits before the next one reads. Data is
 * never cleared between tests, so every test uses codes of its own ("crud", "q1".."q5", "emptied",
 * and so on), and queries that count or order filter on those codes. createItem flushes each new
 * item at once, and the small helpers turn query results into lists that can be compared.
 */
package com.calvitro.kernel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.kernel.api.AtomicOperationService;
import com.calvitro.kernel.api.CollectionRestrictions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.Restrictions;
import com.calvitro.kernel.api.exceptions.PrimaryKeyViolationException;
import com.calvitro.kernel.api.query.ChainExpressionImpl;
import com.calvitro.kernel.persistence.SequenceProvider;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.regioncache.PageRequest;
import com.calvitro.kernel.services.mongotest.MongoItem;
import com.calvitro.kernel.services.mongotest.MongoNote;
import com.calvitro.kernel.stubs.mongodb.MongoDBStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The kernel wired by its Spring XML on the MongoDB engine (stubs/mongodb in-process): the system
 * initialised and a tenant created once, then one test per job in that tenant.
 */
public class MongoPersistenceTest
{
	private static final String TENANT = "tenant1";

	/**
	 * Set once in start and read by every test.
	 */
	private static MongoDBStub mongo;
	private static ClassPathXmlApplicationContext ctx;
	private static PersistenceManager pm;

	@BeforeClass
	public static void start()
	{
		mongo = new MongoDBStub(0).start();
		System.setProperty("persistence.engine.mongodb.url", mongo.getUrl());
		ctx = TestKernel.start("test-mongo-context.xml", TENANT);
		pm = ctx.getBean("persistenceManager", PersistenceManager.class);
	}

	/**
	 * ctx is null if start failed before the context was built; closing it first lets the engine
	 * disconnect before the stub goes down.
	 */
	@AfterClass
	public static void stop()
	{
		if (ctx != null)
		{
			ctx.close();
		}
		mongo.stop();
		System.clearProperty("persistence.engine.mongodb.url");
	}

	@Test
	public void initializesSystemAndCreatesTenant()
	{
		final InitializationService initializationService = ctx.getBean(InitializationService.class);
		assertTrue(initializationService.getInitializedTenants().contains(TENANT));
		assertTrue(initializationService.isUpToDate());
	}

	@Test
	public void createsLoadsUpdatesAndDeletes()
	{
		// Only the id leaves this transaction, so each later step loads a fresh object by id.
		final HybrisId id = inTransaction(() -> createItem("crud", 1).getId());

		inTransaction(() -> {
			final MongoItem item = pm.get(id);
			assertEquals("crud", item.getCode());
			// No explicit flush here: the change is written when the transaction commits, and the
			// next step sees 2.
			item.setQuantity(2);
			return null;
		});
		inTransaction(() -> {
			final MongoItem item = pm.get(id);
			assertEquals(2, item.getQuantity());
			pm.remove(item);
			return null;
		});
		inTransaction(() -> {
			// After the removal has committed, a query on its code finds nothing.
			assertTrue(pm.createCriteriaQuery(MongoItem.class).where(Restrictions.eq(MongoItem.CODE, "crud")).resultList().isEmpty());
			return null;
		});
		// The two items are created in separate transactions, so the first commits and the second
		// clashes with it. The "twice" item stays stored for the rest of the class.
		try
		{
			inTransaction(() -> createItem("twice", 1));
			inTransaction(() -> createItem("twice", 2));
			fail("a second item with the same unique code was stored");
		}
		catch (final PrimaryKeyViolationException expected)
		{
			// the unique index on code
		}
	}

	@Test
	public void queriesWithRestrictionsOrderPagingAndCount()
	{
		// Five items, q1..q5, with quantities 1..5.
		inTransaction(() -> {
			for (int quantity = 1; quantity <= 5; quantity++)
			{
				createItem("q" + quantity, quantity);
			}
			return null;
		});

		inTransaction(() -> {
			// like "q%" keeps only this test's items. gt 2 leaves 3, 4 and 5, and the descending
			// order gives 5, 4, 3.
			assertEquals(Arrays.asList(5, 4, 3), quantities(pm.createCriteriaQuery(MongoItem.class)
					.where(Restrictions.like(MongoItem.CODE, "q%")).and(Restrictions.gt(MongoItem.QUANTITY, 2))
					.order(MongoItem.QUANTITY, false).resultList()));
			// Ascending 1..5 in pages of two: page 1, counting from 0, holds 3 and 4.
			assertEquals(Arrays.asList(3, 4), quantities(pm.createCriteriaQuery(MongoItem.class)
					.where(Restrictions.like(MongoItem.CODE, "q%")).order(MongoItem.QUANTITY)
					.resultList(new PageRequest(1, 2)).getContent()));

			// the QueryBuilder: MongoDB's query and count
			assertEquals(Arrays.asList(3), quantities(pm.createQuery(MongoItem.class)
					.where(ChainExpressionImpl.like(MongoItem.CODE, "q%").and(ChainExpressionImpl.ge(MongoItem.QUANTITY, 2)))
					.order(MongoItem.QUANTITY).setOffset(1).setMax(1).resultList()));
			// ge 2 matches q2..q5, so the count is 4. The query above adds an order with offset 1
			// and max 1, which skips 2 and returns only 3.
			assertEquals(4, pm.createQuery(MongoItem.class)
					.where(ChainExpressionImpl.like(MongoItem.CODE, "q%").and(ChainExpressionImpl.ge(MongoItem.QUANTITY, 2))).count());
			return null;
		});
	}

	@Test
	public void queriesNullsAnEmptiedCollectionAndTheId()
	{
		// Two notes and one item carrying a single tag. The later steps null one note's text and
		// empty the item's tags, so nulls and an emptied set can be queried after commit.
		final List<HybrisId> ids = inTransaction(() -> {
			final MongoNote n1 = pm.create(MongoNote.class);
			n1.setText("one");
			final MongoNote n2 = pm.create(MongoNote.class);
			n2.setText("two");
			createItem("emptied", 1).setTags(Collections.singleton("a"));
			pm.flush();
			return Arrays.asList(n1.getId(), n2.getId());
		});
		inTransaction(() -> {
			pm.<MongoNote> get(ids.get(0)).setText(null);
			pm.createCriteriaQuery(MongoItem.class).where(Restrictions.eq(MongoItem.CODE, "emptied")).uniqueResult()
					.setTags(new HashSet<>());
			return null;
		});
		inTransaction(() -> {
			// Only n1 had its text set to null, so isNull finds n1 and isNotNull finds n2.
			assertEquals(ids.subList(0, 1), ids(pm.createCriteriaQuery(MongoNote.class).where(Restrictions.isNull(MongoNote.TEXT))
					.resultList()));
			assertEquals(ids.subList(1, 2), ids(pm.createCriteriaQuery(MongoNote.class).where(Restrictions.isNotNull(MongoNote.TEXT))
					.resultList()));
			assertEquals(1, pm.createCriteriaQuery(MongoItem.class).where(Restrictions.eq(MongoItem.CODE, "emptied"))
					.and(CollectionRestrictions.isEmpty(MongoItem.TAGS)).resultList().size());
			// neq on the id leaves only the second note.
			assertEquals(ids.subList(1, 2), ids(pm.createCriteriaQuery(MongoNote.class).where(Restrictions.neq(ManagedObject.ID, ids.get(0)))
					.resultList()));
			final List<HybrisId> descending = new ArrayList<>(ids);
			// The expected order sorts by key, descending. It matches the query's descending order
			// on ManagedObject.ID only if ids are ordered by their keys.
			descending.sort(Comparator.comparing(HybrisId::getKey).reversed());
			assertEquals(descending, ids(pm.createCriteriaQuery(MongoNote.class)
					.where(Restrictions.in(ManagedObject.ID, ids.get(0), ids.get(1))).order(ManagedObject.ID, false)
					.resultList()));
			return null;
		});
	}

	@Test
	public void storesCollectionsMapsAndLocalizedAttributes()
	{
		final HybrisId id = inTransaction(() -> {
			final MongoItem item = createItem("collections", 1);
			item.setTags(new HashSet<>(Arrays.asList("red", "green")));
			final Map<String, Integer> stock = new HashMap<>();
			stock.put("berlin", 3);
			item.setStock(stock);
			item.setName("table", Locale.ENGLISH);
			item.setName("Tisch", Locale.GERMAN);
			return item.getId();
		});
		inTransaction(() -> {
			final MongoItem item = pm.get(id);
			assertEquals(new HashSet<>(Arrays.asList("red", "green")), item.getTags());
			assertEquals(Integer.valueOf(3), item.getStock().get("berlin"));
			assertEquals("Tisch", item.getName(Locale.GERMAN));
			assertEquals("table", item.getName(Locale.ENGLISH));
			// Replaces the whole tag set, changes only the German name, and puts a null value into
			// the map returned by the getter. The next step checks that each of these changes was
			// persisted.
			item.setTags(new HashSet<>(Arrays.asList("blue")));
			item.setName("Stuhl", Locale.GERMAN);
			item.getStock().put("berlin", null);
			return null;
		});
		inTransaction(() -> {
			final MongoItem item = pm.get(id);
			assertEquals(Collections.singleton("blue"), item.getTags());
			assertEquals(null, item.getStock().get("berlin"));
			assertEquals("Stuhl", item.getName(Locale.GERMAN));
			// The English name was not touched, so changing one locale must leave the other as it
			// was.
			assertEquals("table", item.getName(Locale.ENGLISH));
			return null;
		});
	}

	@Test
	public void numbersItemsFromASequence()
	{
		// Two items in one transaction take consecutive numbers, for example n and n + 1.
		final List<Long> numbers = inTransaction(() -> Arrays.asList(createItem("seq1", 1).getNumber(),
				createItem("seq2", 1).getNumber()));
		assertTrue(numbers.get(0) > 0);
		assertEquals(numbers.get(0) + 1, (long) numbers.get(1));

		// the provider hands out blocks: the first number, then the end of the next block
		final SequenceProvider provider = ctx.getBean("sequenceProvider", SequenceProvider.class);
		// The expected 1 and 12 assume no earlier call for the "test" sequence in this tenant, so
		// the test only passes once per context.
		assertEquals(1, provider.getNextNumber(TENANT, "test", 10));
		assertEquals(12, provider.getNextNumber(TENANT, "test", 10));
	}

	@Test
	public void runsAtomicOperations()
	{
		final MongoItem item = inTransaction(() -> {
			final MongoItem created = createItem("atomic", 5);
			created.setTags(Collections.singleton("a"));
			return created;
		});
		final AtomicOperationService atomicOperations = ctx.getBean(AtomicOperationService.class);
		inTransaction(() -> {
			// Quantity 5 + 3 = 8. max with 6 keeps 8, and min with 7 lowers it to 7. Tags {a} gain
			// b and lose a, leaving {b}, which the next step reloads and checks.
			atomicOperations.increment(item, MongoItem.QUANTITY, 3);
			atomicOperations.max(item, MongoItem.QUANTITY, 6);
			atomicOperations.min(item, MongoItem.QUANTITY, 7);
			atomicOperations.addToSet(item, MongoItem.TAGS, "b");
			atomicOperations.removeFromSet(item, MongoItem.TAGS, "a");
			return null;
		});
		inTransaction(() -> {
			final MongoItem reloaded = pm.get(item.getId());
			assertEquals(7, reloaded.getQuantity());
			assertEquals(Collections.singleton("b"), reloaded.getTags());
			return null;
		});
	}

	/**
	 * Flushes at once, so the item is written, and a clash on its unique code is raised, within
	 * this call rather than at commit.
	 */
	private static MongoItem createItem(final String code, final int quantity)
	{
		final MongoItem item = pm.create(MongoItem.class);
		item.setCode(code);
		item.setQuantity(quantity);
		pm.flush();
		return item;
	}

	/**
	 * Keeps the result order, so callers can assert on ordering.
	 */
	private static List<Integer> quantities(final Iterable<MongoItem> items)
	{
		final List<Integer> quantities = new ArrayList<>();
		for (final MongoItem item : items)
		{
			quantities.add(item.getQuantity());
		}
		return quantities;
	}

	private static List<HybrisId> ids(final List<? extends ManagedObject> objects)
	{
		return objects.stream().map(ManagedObject::getId).collect(Collectors.toList());
	}

	/**
	 * Binds the shared context and tenant, so every call gets a transaction of its own in tenant1.
	 */
	private static <T> T inTransaction(final Supplier<T> work)
	{
		return TestKernel.inTransaction(ctx, TENANT, work);
	}
}
