/*
 * Exercises import and export on one Spring context that every test shares: start builds it and
 * initialises the system once, and each test then creates a tenant under its own name. Tests load
 * resources through the import service, the initialisation service or the export service, then
 * read the stored objects back in a transaction through the persistence manager. inTenant runs
 * loading work in a tenant with no transaction, while inTransaction wraps the reads. assertLibrary
 * holds the expected state of the project data and is reused after a plain load, an incremental
 * import, a load into a named tenant and a re-import of an export.
 */
package com.calvitro.kernel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.Restrictions;
import com.calvitro.kernel.persistence.exporting.ExportService;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.imptest.ImpBook;
import com.calvitro.kernel.services.imptest.ImpShelf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Import and export of data through the kernel's Spring XML on the JDBC engine (in-memory HSQLDB): the shelves of
 * META-INF/imptest/essential-shelves.json are the essential data of every new tenant, the books of
 * META-INF/imptest/project-books.mcsv its project data.
 */
public class ImportExportTest
{
	/**
	 * JUnit gives each test a fresh directory and removes it afterwards, so directory.list() in
	 * the export test sees only the files that export wrote.
	 */
	@Rule
	public final TemporaryFolder exportDirectory = new TemporaryFolder();

	/**
	 * Static so the static helpers can reach it; set in start and closed in stop.
	 */
	private static ClassPathXmlApplicationContext ctx;
	private static InitializationService initializationService;
	private static ImportService importService;
	private static PersistenceManager pm;

	@BeforeClass
	public static void start()
	{
		ctx = new ClassPathXmlApplicationContext("test-import-context.xml");
		initializationService = ctx.getBean(InitializationService.class);
		importService = ctx.getBean(ImportService.class);
		pm = ctx.getBean("persistenceManager", PersistenceManager.class);
		// Runs once, before any test calls createTenants.
		initializationService.initializeSystem();
	}

	@AfterClass
	public static void stop()
	{
		// ctx stays null if building the context threw, and then there is nothing to close.
		if (ctx != null)
		{
			ctx.close();
		}
	}

	@Test
	public void importsEssentialJsonAndProjectMcsvWithReferences()
	{
		// The tenant gets the essential shelves on creation and the books on loadProjectData, so
		// assertLibrary checks references that cross the two files: book to shelf, and author to
		// books.
		createTenantWithProjectData("json-mcsv");
		assertLibrary("json-mcsv");
	}

	@Test
	public void incrementalImportAddsResourceUnderMappedKeys()
	{
		createTenantWithProjectData("incremental");
		final Resource delta = new ClassPathResource("META-INF/imptest/delta.mcsv");
		try
		{
			// With the second argument false the load must throw, because the resource reuses keys
			// the tenant already holds.
			inTenant("incremental", () -> importService.loadMcsvResource(delta, false, false));
			fail("objects with the keys of objects in the tenant were imported");
		}
		catch (final RuntimeException expected)
		{
			// the keys of the resource are taken
		}
		// With the second argument true the same resource loads; the checks below show D1 got a
		// key other than b1 while its shelf, tags and author still resolve.
		inTenant("incremental", () -> importService.loadMcsvResource(delta, true, false));

		inTransaction("incremental", () -> {
			final ImpBook d1 = pm.createCriteriaQuery(ImpBook.class).where(Restrictions.eq(ImpBook.CODE, "D1")).resultList().get(0);
			assertNotEquals("b1", d1.getId().getKey());
			assertEquals("Drafts", d1.getShelf().getName(Locale.ENGLISH));
			assertEquals(Collections.singleton("draft"), d1.getTags());
			assertEquals("Dan", d1.getAuthors().get(0).getName());
			// D1 is one of three books in the tenant after the delta.
			assertEquals(3, pm.createCriteriaQuery(ImpBook.class).resultList().size());
			return null;
		});
		// B1 still has key b1 and all its values, so the delta moved to new keys instead of
		// overwriting.
		assertLibrary("incremental");
	}

	@Test
	public void refusesMalformedResourceAndSkipsFailingRecordsWhenErrorsAreIgnored()
	{
		initializationService.createTenants(Collections.singleton("malformed"));
		try
		{
			// This resource carries an attribute the type lacks, which fails at deserialisation
			// with a SerializationException rather than at validation.
			inTenant("malformed",
					() -> importService.loadJsonResource(new ClassPathResource("META-INF/imptest/malformed-shelves.json"), false, false));
			fail("a resource with an unknown attribute was imported");
		}
		catch (final SerializationException expected)
		{
			// the attribute colour
		}

		final Resource failing = new ClassPathResource("META-INF/imptest/failing-shelves.json");
		try
		{
			// With the third argument false the first failing record aborts the whole load.
			inTenant("malformed", () -> importService.loadJsonResource(failing, false, false));
			fail("a shelf without its mandatory code was imported");
		}
		catch (final RuntimeException expected)
		{
			// the validation of the first shelf
		}
		// S1 and S2 are the essential shelves from tenant creation; F2 is missing, so nothing of
		// the aborted load was kept.
		assertEquals(Arrays.asList("S1", "S2"), shelfCodes("malformed"));
		// With the third argument true the shelf without a code is skipped and F2 is stored,
		// giving the sorted list F2, S1, S2.
		inTenant("malformed", () -> importService.loadJsonResource(failing, false, true));
		assertEquals(Arrays.asList("F2", "S1", "S2"), shelfCodes("malformed"));
	}

	@Test
	public void importsMapAndRelationFilesWithOnlyHeaders()
	{
		initializationService.createTenants(Collections.singleton("header-only"));
		inTenant("header-only",
				() -> importService.loadMcsvResource(new ClassPathResource("META-INF/imptest/header-only.mcsv"), false, false));
		inTransaction("header-only", () -> {
			final ImpBook b1 = pm.createCriteriaQuery(ImpBook.class).where(Restrictions.eq(ImpBook.CODE, "B1")).resultList().get(0);
			// The shelf reference resolves and stock comes back as an empty map, so files holding
			// only a header row load without error.
			assertEquals("S1", b1.getShelf().getCode());
			assertEquals(Collections.emptyMap(), b1.getStock());
			return null;
		});
	}

	@Test
	public void loadsDataIntoNamedTenant()
	{
		// Two tenants, because loadData takes its target tenant as an argument separate from the
		// tenant the caller runs in.
		initializationService.createTenants(new HashSet<>(Arrays.asList("named", "caller")));
		inTenant("caller", () -> {
			initializationService.loadData(Collections.singletonList(new ClassPathResource("META-INF/imptest/project-books.mcsv")),
					"named");
			return null;
		});
		assertLibrary("named");
		// The caller's tenant stays empty: the data went only to the named tenant.
		assertEquals(0, (int) inTransaction("caller", () -> pm.createCriteriaQuery(ImpBook.class).resultList().size()));
	}

	@Test
	public void exportedTenantImportsIntoNewTenant()
	{
		createTenantWithProjectData("exported");
		final File directory = exportDirectory.getRoot();
		final ExportService exportService = ctx.getBean(ExportService.class);
		// exportData answers the path of the main mcsv file, which the import below loads back as
		// a FileSystemResource.
		final String mcsv = inTenant("exported", () -> exportService.exportData("exported", directory.getPath()));
		// the tenant's data, without the kernel's properties of the tenant
		assertEquals(new HashSet<>(Arrays.asList("export_exported.mcsv", "ImpShelf.csv", "ImpBook.csv", "ImpAuthor.csv",
				"ImpAuthor.books.csv", "ImpBook.tags.csv", "ImpBook.stock.csv")), new HashSet<>(Arrays.asList(directory.list())));

		// the export holds the essential data too, which the new tenant got on creation
		initializationService.createTenants(Collections.singleton("imported"));
		// Removes every shelf the new tenant got on creation, in a transaction committed before
		// the import, which runs outside one.
		inTransaction("imported", () -> {
			for (final ImpShelf shelf : pm.createCriteriaQuery(ImpShelf.class).resultList())
			{
				pm.remove(shelf);
			}
			return null;
		});
		// Loaded with both flags false, so the exported keys are kept; assertLibrary confirms this
		// through key b1.
		inTenant("imported", () -> importService.loadMcsvResource(new FileSystemResource(mcsv), false, false));
		assertLibrary("imported");
	}

	/**
	 * Creation loads the essential shelves; loadProjectData then adds the project books of the
	 * tenant.
	 */
	private static void createTenantWithProjectData(final String tenant)
	{
		initializationService.createTenants(Collections.singleton(tenant));
		initializationService.loadProjectData(tenant);
	}

	/**
	 * The single check for project data, so one expectation covers the four ways the tests put
	 * that data into a tenant.
	 */
	private static void assertLibrary(final String tenant)
	{
		inTransaction(tenant, () -> {
			final ImpBook b1 = pm.createCriteriaQuery(ImpBook.class).where(Restrictions.eq(ImpBook.CODE, "B1")).resultList().get(0);
			assertEquals("b1", b1.getId().getKey());
			assertEquals(120, b1.getPages());
			assertEquals("S1", b1.getShelf().getCode());
			assertEquals("Novels", b1.getShelf().getName(Locale.ENGLISH));
			assertEquals(new HashSet<>(Arrays.asList("new", "classic")), b1.getTags());
			assertEquals(Collections.singletonMap("berlin", 3), b1.getStock());
			assertEquals("Ann", b1.getAuthors().get(0).getName());
			assertEquals(2, b1.getAuthors().get(0).getBooks().size());
			return null;
		});
	}

	/**
	 * The sorted codes of the tenant's shelves.
	 */
	private static List<String> shelfCodes(final String tenant)
	{
		// Sorting makes the comparison independent of the order the query returns.
		return inTransaction(tenant, () -> {
			final List<String> codes = new ArrayList<>();
			for (final ImpShelf shelf : pm.createCriteriaQuery(ImpShelf.class).resultList())
			{
				codes.add(shelf.getCode());
			}
			Collections.sort(codes);
			return codes;
		});
	}

	/**
	 * Runs the work in the tenant, as the init app does an import: outside any transaction.
	 */
	private static <T> T inTenant(final String tenant, final Callable<T> work)
	{
		return TestKernel.inTenant(ctx, tenant, work);
	}

	/**
	 * Answers what the work returns, so reads can be asserted outside the transaction.
	 */
	private static <T> T inTransaction(final String tenant, final Supplier<T> work)
	{
		return TestKernel.inTransaction(ctx, tenant, work);
	}
}
