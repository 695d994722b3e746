/*
 * Exercises the persistence manager on the JDBC engine, with TestKernel.start bringing up the
 * context and creating tenants t1 and t2 once for all tests. Each inTenant call is a transaction
 * of its own: tests write in one call and check in a later one what the earlier call committed.
 * createBook and createShelf build the test data, and createBook flushes each book at once. pages
 * turns query results into page counts in their order, the value most assertions compare.
 */
package com.calvitro.kernel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.DtoConversionService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PersistenceState;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.api.Restrictions;
import com.calvitro.kernel.api.SequenceService;
import com.calvitro.kernel.api.TypedRestriction;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.api.exceptions.PrimaryKeyViolationException;
import com.calvitro.kernel.api.query.ChainExpressionImpl;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.regioncache.PageRequest;
import com.calvitro.kernel.services.persistence.ManagedObjectFactory;
import com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil;
import com.calvitro.kernel.services.jdbctest.JdbcBook;
import com.calvitro.kernel.services.jdbctest.JdbcComic;
import com.calvitro.kernel.services.jdbctest.JdbcShelf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The kernel wired by its Spring XML on the JDBC engine (in-memory HSQLDB, test-jdbc-context.xml): the
 * system initialised and the tenants t1 and t2 created once, then one test per job of the PersistenceManager.
 */
public class JdbcPersistenceTest
{
	private static ClassPathXmlApplicationContext ctx;
	private static PersistenceManager pm;

	@BeforeClass
	public static void start()
	{
		// Initialises the system and creates both tenants before any test runs.
		ctx = TestKernel.start("test-jdbc-context.xml", "t1", "t2");
		pm = ctx.getBean("persistenceManager", PersistenceManager.class);
	}

	@AfterClass
	public static void stop()
	{
		if (ctx != null)
		{
			ctx.close();
		}
	}

	@Test
	public void createsLoadsUpdatesAndDeletes()
	{
		// Only the id crosses transactions; each later transaction loads the book again.
		final HybrisId id = inTenant("t1", () -> createBook("crud", 1, null).getId());

		inTenant("t1", () -> {
			final JdbcBook book = pm.get(id);
			assertEquals("crud", book.getCode());
			// No explicit save: the change is stored when this transaction ends, since the next
			// transaction reads 2.
			book.setPages(2);
			return null;
		});
		inTenant("t1", () -> {
			final JdbcBook book = pm.get(id);
			assertEquals(2, book.getPages());
			pm.remove(book);
			return null;
		});
		inTenant("t1", () -> {
			try
			{
				// Once the removal is committed, get throws ManagedObjectNotFoundException instead
				// of answering null.
				pm.get(id);
				fail("a deleted book was loaded");
			}
			catch (final ManagedObjectNotFoundException expected)
			{
				// deleted
			}
			return null;
		});
	}

	@Test
	public void queriesWithRestrictionsOrderPagingCountJoinAndUpdate()
	{
		inTenant("t1", () -> {
			final JdbcShelf shelf = createShelf("query-shelf");
			// Pages 1 to 5; the even ones (2 and 4) go on query-shelf and the odd ones have no
			// shelf.
			for (int pages = 1; pages <= 5; pages++)
			{
				createBook("q" + pages, pages, pages % 2 == 0 ? shelf : null);
			}
			// The only book whose code equals its shelf's code, which the typed restriction below
			// must find.
			createBook("twin", 7, createShelf("twin"));
			return null;
		});

		inTenant("t1", () -> {
			// Codes like q% with more than 2 pages, in descending order: 5, 4, 3.
			assertEquals(Arrays.asList(5, 4, 3), pages(pm.createCriteriaQuery(JdbcBook.class)
					.where(Restrictions.like(JdbcBook.CODE, "q%")).and(Restrictions.gt(JdbcBook.PAGES, 2))
					.order(JdbcBook.PAGES, false).resultList()));
			// PageRequest(1, 2) over the ascending list 1 to 5 answers 3 and 4, so pages are
			// counted from 0: page 0 holds 1 and 2.
			assertEquals(Arrays.asList(3, 4), pages(pm.createCriteriaQuery(JdbcBook.class)
					.where(Restrictions.like(JdbcBook.CODE, "q%")).order(JdbcBook.PAGES)
					.resultList(new PageRequest(1, 2)).getContent()));
			// The second query API counts without loading objects: all five q books.
			assertEquals(5, pm.createQuery(JdbcBook.class)
					.where(ChainExpressionImpl.like(JdbcBook.CODE, "q%")).count());
			// the books on the shelf: a join on the reference
			assertEquals(Arrays.asList(2, 4), pages(pm.createCriteriaQuery(JdbcBook.class).join(JdbcShelf.class, "s")
					.on(JdbcBook.SHELF).where(Restrictions.eq(new AttributeType<JdbcShelf, String>("s.code"), "query-shelf"))
					.order(JdbcBook.PAGES).resultList()));
			// a typed restriction comparing two attributes: the book whose code is its shelf's
			assertEquals(Collections.singletonList(7), pages(pm.createCriteriaQuery(JdbcBook.class).join(JdbcShelf.class, "s")
					.on(JdbcBook.SHELF).where(new TypedRestriction<JdbcBook>(RawRestrictions.attrEq("code", "s.code"))).resultList()));

			// a second where replaces the first
			assertEquals(2, pm.createUpdateQuery(JdbcBook.class).setValue(JdbcBook.PAGES, 10)
					.where(Restrictions.eq(JdbcBook.CODE, "q3")).where(Restrictions.in(JdbcBook.CODE, "q1", "q2")).execute());
			return null;
		});
		inTenant("t1", () -> {
			// q1 and q2 now have 10 pages and q3 keeps 3, which confirms that only the second
			// where was applied.
			assertEquals(Arrays.asList(3, 4, 5, 10, 10), pages(pm.createCriteriaQuery(JdbcBook.class)
					.where(Restrictions.like(JdbcBook.CODE, "q%")).order(JdbcBook.PAGES).resultList()));
			return null;
		});
	}

	@Test
	public void queriesDifferingInGroupingOrSubtypesGetTheirOwnSql()
	{
		inTenant("t1", () -> {
			// g1 has 61 pages, g2 and h2 have 62, and the comic g3 has no pages set.
			createBook("g1", 61, null);
			createBook("g2", 62, null);
			createBook("h2", 62, null);
			// Created outside createBook, so it is flushed here to be counted with the books.
			pm.create(JdbcComic.class).setCode("g3");
			pm.flush();
			return null;
		});

		inTenant("t1", () -> {
			// code like 'g%' and (pages = 61 or pages = 62), then (code like 'g%' and pages = 61) or pages = 62
			assertEquals(2, pm.createQuery(JdbcBook.class).where(ChainExpressionImpl.like(JdbcBook.CODE, "g%")
					.and(ChainExpressionImpl.eq(JdbcBook.PAGES, 61).or(ChainExpressionImpl.eq(JdbcBook.PAGES, 62)))).count());
			// g1, g2 and h2 match (g1 through the grouped part, g2 and h2 through pages = 62),
			// while the grouping above excludes h2. Each pair here differs only in grouping or in
			// the subtype flag and expects a different count, so the two queries of a pair cannot
			// share their SQL.
			assertEquals(3, pm.createQuery(JdbcBook.class).where(ChainExpressionImpl.like(JdbcBook.CODE, "g%")
					.and(ChainExpressionImpl.eq(JdbcBook.PAGES, 61)).or(ChainExpressionImpl.eq(JdbcBook.PAGES, 62))).count());
			// With subtypes the comic g3 is counted as well; without them only g1 and g2 are.
			assertEquals(3, pm.createQuery(JdbcBook.class).where(ChainExpressionImpl.like(JdbcBook.CODE, "g%"))
					.withSubTypes(true).count());
			assertEquals(2, pm.createQuery(JdbcBook.class).where(ChainExpressionImpl.like(JdbcBook.CODE, "g%"))
					.withSubTypes(false).count());
			return null;
		});
	}

	@Test
	public void updateQueriesTakeIsNullIsNotNullAndGt()
	{
		inTenant("t1", () -> {
			createBook("n1", 81, null);
			createBook("n2", 81, createShelf("null-shelf"));
			// Worked through: n1 has no shelf and gets 82, n2 has a shelf and gets 83, then every
			// book above 82 pages gets 84, which catches n2 but not n1.
			pm.createUpdateQuery(JdbcBook.class).setValue(JdbcBook.PAGES, 82).where(Restrictions.isNull(JdbcBook.SHELF)).execute();
			pm.createUpdateQuery(JdbcBook.class).setValue(JdbcBook.PAGES, 83).where(Restrictions.isNotNull(JdbcBook.SHELF)).execute();
			pm.createUpdateQuery(JdbcBook.class).setValue(JdbcBook.PAGES, 84).where(Restrictions.gt(JdbcBook.PAGES, 82)).execute();
			return null;
		});
		inTenant("t1", () -> {
			// Ordered by code, n1 then n2: 82 and 84.
			assertEquals(Arrays.asList(82, 84), pages(pm.createCriteriaQuery(JdbcBook.class)
					.where(Restrictions.like(JdbcBook.CODE, "n%")).order(JdbcBook.CODE).resultList()));
			return null;
		});
	}

	@Test
	public void relationsCollectionsMapsLocalizedAttributesAndPropertiesSurviveReload()
	{
		final HybrisId id = inTenant("t1", () -> {
			// One book carries each kind of value: a reference, a set, a map, a title in two
			// locales and a dynamic property.
			final JdbcBook book = createBook("reload", 1, createShelf("reload-shelf"));
			book.setTags(new HashSet<>(Arrays.asList("red", "green")));
			book.setStock(Collections.singletonMap("berlin", 3));
			book.setTitle("table", Locale.ENGLISH);
			book.setTitle("Tisch", Locale.GERMAN);
			book.setProperty("color", "blue");
			return book.getId();
		});

		inTenant("t1", () -> {
			final JdbcBook book = pm.get(id);
			assertEquals("reload-shelf", book.getShelf().getCode());
			// The shelf's books are reached from the other end of the book's reference, so the
			// relation reads in both directions.
			assertEquals(1, book.getShelf().getBooks().size());
			assertEquals(new HashSet<>(Arrays.asList("red", "green")), book.getTags());
			assertEquals(Collections.singletonMap("berlin", 3), book.getStock());
			assertEquals("table", book.getTitle(Locale.ENGLISH));
			assertEquals("Tisch", book.getTitle(Locale.GERMAN));
			assertEquals("blue", book.getProperty("color"));
			return null;
		});
	}

	@Test
	public void setterSafeShelfGivenFewerBooksKeepsTheRest()
	{
		final List<HybrisId> ids = inTenant("t1", () -> {
			final JdbcShelf shelf = createShelf("setter-safe");
			final JdbcBook kept = createBook("ss-kept", 1, shelf);
			createBook("ss-dropped", 1, shelf);
			return Arrays.asList(shelf.getId(), kept.getId());
		});
		inTenant("t1", () -> {
			// The shelf is obtained from the conversion service, not loaded through the
			// persistence manager.
			final JdbcShelf shelf = ctx.getBean(DtoConversionService.class).getOrCreateSetterSafe(ids.get(0));
			shelf.setBooks(new ArrayList<>(Collections.singletonList(pm.<JdbcBook> get(ids.get(1)))));
			// Both books have 1 page, so the single element shows the shelf answers exactly one
			// book after the setter.
			assertEquals(Collections.singletonList(1), pages(shelf.getBooks()));
			return null;
		});
	}

	@Test
	public void updateFlushedWithACreateKeepsItsNewValues()
	{
		final HybrisId id = inTenant("t1", () -> createBook("updated", 1, null).getId());
		// The flush takes the two objects in no fixed order, so the run is repeated.
		for (int i = 0; i < 8; i++)
		{
			final String value = "v" + i;
			// In one transaction the stored book gets this round's values, and a new book gets the
			// value new for the same attributes.
			inTenant("t1", () -> {
				final JdbcBook book = pm.get(id);
				book.setTitle(value, Locale.ENGLISH);
				book.setTags(Collections.singleton(value));
				book.setProperty("color", value);
				final JdbcBook created = pm.create(JdbcBook.class);
				// The code changes each round because code carries a unique index.
				created.setCode("created-" + value);
				created.setTitle("new", Locale.ENGLISH);
				created.setTags(Collections.singleton("new"));
				created.setProperty("color", "new");
				return null;
			});
			// The stored book must hold this round's value, v0 to v7, and never the new of the
			// book created beside it.
			inTenant("t1", () -> {
				final JdbcBook book = pm.get(id);
				assertEquals(value, book.getTitle(Locale.ENGLISH));
				assertEquals(Collections.singleton(value), book.getTags());
				assertEquals(value, book.getProperty("color"));
				return null;
			});
		}
	}

	@Test
	public void createKeepsTheSuppliedValuesAndAnswersTheSuppliedCollectionAndMap()
	{
		final HybrisId id = inTenant("t1", () -> {
			final Map<String, Object> values = new HashMap<>();
			values.put("code", "supplied");
			// number is given as a long; the read-back compares it with 7.
			values.put("number", 7L);
			values.put("tags", Collections.singleton("wood"));
			values.put("stock", Collections.singletonMap("berlin", 1));
			// A null title is accepted and reads back as null.
			values.put("title", null);
			final JdbcBook book = pm.create(JdbcBook.class, values);
			// create answers the supplied map as it was given.
			assertEquals(Collections.singletonMap("berlin", 1), book.getStock());
			// The tags answered after create accept an add, and the flush stores it: the next
			// transaction reads wood and x.
			book.getTags().add("x");
			pm.flush();
			return book.getId();
		});

		inTenant("t1", () -> {
			final JdbcBook book = pm.get(id);
			assertEquals(7, book.getNumber());
			assertEquals(new HashSet<>(Arrays.asList("wood", "x")), book.getTags());
			assertEquals(Collections.singletonMap("berlin", 1), book.getStock());
			assertEquals(null, book.getTitle(Locale.ENGLISH));
			return null;
		});
	}

	@Test
	public void criteriaQueryLeavesOutRemovedBooksFlushUpdatesInsertedTemplateRefreshDropsEdits()
	{
		final HybrisId id = inTenant("t1", () -> {
			createBook("removed", 1, null);
			final JdbcBook kept = createBook("kept", 2, null);
			kept.setTags(Collections.singleton("red"));
			return kept.getId();
		});
		// An id built by hand for an object that is not stored yet.
		final HybrisId templateId = new HybrisId("t1", "JdbcBook", "template");

		inTenant("t1", () -> {
			final JdbcBook removed = pm.getByIndex(JdbcBook.UX_JDBCTEST_BOOK_CODE, "removed");
			pm.remove(removed);
			// Within the same transaction, after the removal, both query APIs leave the removed
			// book out: one book with 2 pages, count 1.
			assertEquals(Collections.singletonList(2), pages(pm.createCriteriaQuery(JdbcBook.class)
					.where(Restrictions.in(JdbcBook.CODE, "removed", "kept")).resultList()));
			assertEquals(1, pm.createQuery(JdbcBook.class).where(ChainExpressionImpl.in(JdbcBook.CODE, "removed", "kept")).count());

			// The factory builds the object from an EntityRecord without the persistence manager.
			// It is marked DETACHED_CLEAN before createOrUpdate, and the last transaction finds it
			// stored under templateId with 5 pages. So createOrUpdate inserted it, and the second
			// flush wrote the change made after the insert.
			final JdbcBook template = ctx.getBean(ManagedObjectFactory.class).create(
					new EntityRecord("t1", "JdbcBook", templateId, Collections.singletonMap("code", "template")));
			ManagedObjectUtil.getGenericManagedObject(template).setCurrentPersistenceState(PersistenceState.DETACHED_CLEAN);
			final JdbcBook book = pm.createOrUpdate(template);
			pm.flush();
			book.setPages(5);
			pm.flush();

			final JdbcBook kept = pm.get(id);
			kept.getTags().add("zzz");
			kept.getStock().put("paris", 2);
			kept.setPages(99);
			// refresh drops the unflushed edits to tags, stock and pages, and returns the book to
			// PERSISTENT_CLEAN. The next transaction confirms that none of those edits was stored.
			pm.refresh(kept);
			assertEquals(2, kept.getPages());
			assertEquals(Collections.singleton("red"), kept.getTags());
			assertEquals(Collections.emptyMap(), kept.getStock());
			assertEquals(PersistenceState.PERSISTENT_CLEAN, pm.getState(kept));
			return null;
		});

		inTenant("t1", () -> {
			assertEquals(5, pm.<JdbcBook> get(templateId).getPages());
			final JdbcBook kept = pm.get(id);
			assertEquals(Collections.singleton("red"), kept.getTags());
			assertEquals(Collections.emptyMap(), kept.getStock());
			return null;
		});
	}

	@Test
	public void refusesUniqueIndexViolation()
	{
		inTenant("t1", () -> createBook("twice", 1, null));
		try
		{
			// The first book is committed, so this second one with the same code in a new
			// transaction must fail.
			inTenant("t1", () -> createBook("twice", 2, null));
			fail("a second book with the same unique code was stored");
		}
		catch (final PrimaryKeyViolationException expected)
		{
			// the unique index on code
		}
	}

	@Test
	public void sequencesCountUpPerTenant()
	{
		// number is filled from a sequence, so two books created in a row get consecutive numbers.
		final List<Long> numbers = inTenant("t1", () -> Arrays.asList(createBook("seq1", 1, null).getNumber(),
				createBook("seq2", 1, null).getNumber()));
		assertEquals(numbers.get(0) + 1, (long) numbers.get(1));

		final SequenceService sequenceService = ctx.getBean(SequenceService.class);
		final long first = inTenant("t1", () -> sequenceService.getNextNumber("labels"));
		assertEquals(first + 1, (long) inTenant("t1", () -> sequenceService.getNextNumber("labels")));
		// t2's first labels number equals t1's first, so each tenant keeps its own counter.
		assertEquals(first, (long) inTenant("t2", () -> sequenceService.getNextNumber("labels")));
	}

	@Test
	public void tenantDoesNotSeeAnotherTenantsData()
	{
		final HybrisId id = inTenant("t1", () -> createBook("mine", 1, null).getId());
		// The same unique code is accepted in t2, so the index applies within one tenant.
		inTenant("t2", () -> createBook("mine", 2, null));

		inTenant("t2", () -> {
			assertEquals(Collections.singletonList(2), pages(pm.createCriteriaQuery(JdbcBook.class)
					.where(Restrictions.eq(JdbcBook.CODE, "mine")).resultList()));
			// The update in t2 touches only t2's own row.
			assertEquals(1, pm.createUpdateQuery(JdbcBook.class).setValue(JdbcBook.PAGES, 3)
					.where(Restrictions.eq(JdbcBook.CODE, "mine")).execute());
			try
			{
				pm.get(id);
				fail("a book of t1 was loaded in t2");
			}
			catch (final ManagedObjectNotFoundException expected)
			{
				// not seen
			}
			return null;
		});
		inTenant("t1", () -> {
			// t1's book keeps its 1 page after t2's update.
			assertEquals(1, pm.<JdbcBook> get(id).getPages());
			return null;
		});
	}

	private static JdbcShelf createShelf(final String code)
	{
		final JdbcShelf shelf = pm.create(JdbcShelf.class);
		shelf.setCode(code);
		return shelf;
	}

	/**
	 * Flushes each book at once, so it is written within the caller's transaction before the
	 * caller's next step.
	 */
	private static JdbcBook createBook(final String code, final int pages, final JdbcShelf shelf)
	{
		final JdbcBook book = pm.create(JdbcBook.class);
		book.setCode(code);
		book.setPages(pages);
		book.setShelf(shelf);
		pm.flush();
		return book;
	}

	/**
	 * Keeps the iteration order, so the list mirrors the query's order.
	 */
	private static List<Integer> pages(final Iterable<JdbcBook> books)
	{
		final List<Integer> pages = new ArrayList<>();
		for (final JdbcBook book : books)
		{
			pages.add(book.getPages());
		}
		return pages;
	}

	/**
	 * Runs the work in a transaction of its own in the tenant.
	 */
	private static <T> T inTenant(final String tenant, final Supplier<T> work)
	{
		return TestKernel.inTransaction(ctx, tenant, work);
	}
}
