/*
 * Checks three services on one context that TestKernel.start builds with a single tenant: property
 * definitions from MetadataService, conversion between MetaProduct and the nested MetaProductDto,
 * and per-type event counters that the statistics MBean shows over the platform MBean server. All
 * reads and writes go through inTransaction in that tenant, except the import, which runs outside
 * a transaction. createProduct flushes each new product with quantity 3, a value the DTO test
 * reads back. The JMX test counts events from every test here, so it waits for the event executor
 * to go idle and takes baseline counts before creating its own products.
 */
package com.calvitro.kernel.services;

import static com.calvitro.kernel.services.persistence.impl.ManagedObjectUtil.getGenericManagedObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.kernel.api.DtoConversionService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.api.MetadataService;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PropertyDefinition;
import com.calvitro.kernel.api.Restrictions;
import com.calvitro.kernel.api.annotations.ManagedObjectMapping;
import com.calvitro.kernel.api.annotations.PrimaryKey;
import com.calvitro.kernel.services.metadatatest.MetaAvailability;
import com.calvitro.kernel.services.metadatatest.MetaProduct;
import com.calvitro.kernel.utils.TimeoutThreadPoolExecutor;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;

/**
 * The kernel wired by its Spring XML on the JDBC engine (in-memory HSQLDB) with the type-system statistics over JMX:
 * property definitions, DTO conversion and the statistics MBean, in a tenant created once.
 */
public class MetadataDtoStatisticsTest
{
	/**
	 * The one tenant that start creates and that every transaction runs in.
	 */
	private static final String TENANT = "tenant1";

	private static ClassPathXmlApplicationContext ctx;
	private static PersistenceManager pm;

	@BeforeClass
	public static void start()
	{
		ctx = TestKernel.start("test-metadata-context.xml", TENANT);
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
	public void definesDynamicPropertiesThatTypeImportedValues()
	{
		final MetadataService metadataService = ctx.getBean(MetadataService.class);
		inTransaction(() -> {
			// imported from META-INF/metadatatest.properties when the tenant was created
			final PropertyDefinition weight = metadataService.getPropertyDefinition(MetaProduct.class, "weight");
			assertEquals(Integer.class, weight.getType());
			assertFalse(weight.isLocalized());
			assertTrue(metadataService.getPropertyDefinition("MetaProduct", "label").isLocalized());
			// Only the two imported definitions, weight and label, exist before rating is added
			// below.
			assertEquals(2, metadataService.getPropertyDefinition(MetaProduct.class).size());

			metadataService.setPropertyDefinition(MetaProduct.class, "rating", Double.class, false);
			assertEquals(Double.class, metadataService.getPropertyDefinition("MetaProduct", "rating").getType());
			try
			{
				// An existing name cannot take another type: redefining weight as a String throws
				// IllegalArgumentException.
				metadataService.setPropertyDefinition("MetaProduct", "weight", String.class, false);
				fail("the type of a defined property was changed");
			}
			catch (final IllegalArgumentException expected)
			{
				// Property Type cannot be changed
			}
			return null;
		});

		// a property's value is imported as its definition's type; an undefined one stays a String
		TestKernel.inTenant(ctx, TENANT,
				() -> ctx.getBean(ImportService.class).loadMcsvResource(new ClassPathResource("META-INF/metadatatest/products.mcsv")));
		inTransaction(() -> {
			final MetaProduct product = pm.get(HybrisId.valueOf("MetaProduct|p1", TENANT));
			// weight comes back as Integer 42 because its definition says Integer; colour has no
			// definition, so it stays the String red.
			assertEquals(Integer.valueOf(42), product.getProperty("weight"));
			assertEquals("red", product.getProperty("colour"));
			return null;
		});
	}

	@Test
	public void convertsManagedObjectsToDtosAndBack()
	{
		final DtoConversionService conversionService = ctx.getBean(DtoConversionService.class);
		final HybrisId id = inTransaction(() -> {
			final MetaProduct product = createProduct("dto");
			product.setName("table", Locale.ENGLISH);
			product.setAvailability(MetaAvailability.IN_STOCK);
			return product.getId();
		});

		// The id becomes the string form of the HybrisId, quantity is the 3 that createProduct
		// set, the enum becomes its name, and the localized name becomes a Locale map.
		final MetaProductDto dto = inTransaction(() -> conversionService.copyToDto(pm.get(id), MetaProductDto.class));
		assertEquals(id.toString(), dto.getId());
		assertEquals("dto", dto.getCode());
		assertEquals(3, dto.getQuantity());
		assertEquals("IN_STOCK", dto.getAvailability());
		assertEquals("table", dto.getName().get(Locale.ENGLISH));

		// back: the stored object, found by the DTO's id, takes the DTO's values
		dto.setQuantity(7);
		dto.setAvailability("SOLD_OUT");
		dto.getName().put(Locale.GERMAN, "Tisch");
		// The DTO's id finds the stored product, which takes quantity 7 and SOLD_OUT. Its name
		// gains German while keeping English, so the name map is merged, not replaced.
		inTransaction(() -> conversionService.copyFromDto(dto));
		// a DTO without id: a new object
		final MetaProductDto newDto = new MetaProductDto();
		newDto.setCode("dto-new");
		newDto.setQuantity(1);
		final HybrisId newId = inTransaction(() -> {
			final MetaProduct created = conversionService.copyFromDto(newDto);
			pm.flush();
			return created.getId();
		});
		// a DTO with an unknown id: a new object
		final MetaProductDto unknownDto = new MetaProductDto();
		// The id names no stored object, and copyFromDto creates one instead of failing.
		unknownDto.setId(HybrisId.valueOf("MetaProduct|unknown", TENANT).toString());
		unknownDto.setCode("dto-unknown");
		final HybrisId unknownId = inTransaction(() -> {
			final MetaProduct created = conversionService.copyFromDto(unknownDto);
			pm.flush();
			return created.getId();
		});
		inTransaction(() -> {
			final MetaProduct product = pm.get(id);
			assertEquals(7, product.getQuantity());
			assertEquals(MetaAvailability.SOLD_OUT, product.getAvailability());
			assertEquals("Tisch", product.getName(Locale.GERMAN));
			assertEquals("table", product.getName(Locale.ENGLISH));
			assertNotEquals(id, newId);
			assertEquals("dto-new", pm.<MetaProduct> get(newId).getCode());
			assertEquals("dto-unknown", pm.<MetaProduct> get(unknownId).getCode());
			return null;
		});
	}

	@Test
	public void answersStoredLocalesBesideAChangedOne()
	{
		final HybrisId id = inTransaction(() -> {
			final MetaProduct product = createProduct("locales");
			product.setName("Stuhl", Locale.GERMAN);
			product.setName("Chair", Locale.ENGLISH);
			return product.getId();
		});
		inTransaction(() -> {
			final MetaProduct product = pm.get(id);
			// Only German changes in this transaction; both the localized attribute and a fresh
			// DTO still answer the stored English value beside it.
			product.setName("Sessel", Locale.GERMAN);
			final Map<Locale, String> expected = new HashMap<>();
			expected.put(Locale.GERMAN, "Sessel");
			expected.put(Locale.ENGLISH, "Chair");
			assertEquals(expected, getGenericManagedObject(product).getLocalizedAttribute("name"));
			assertEquals(expected, ctx.getBean(DtoConversionService.class).copyToDto(product, MetaProductDto.class).getName());
			return null;
		});
	}

	@Test
	public void updateQueryMatchesEnumValuesInAnInList()
	{
		final HybrisId id = inTransaction(() -> {
			final MetaProduct product = createProduct("enum-in");
			product.setAvailability(MetaAvailability.SOLD_OUT);
			return product.getId();
		});
		// An in restriction on enum values matches the SOLD_OUT product and sets its quantity from
		// 3 to 9.
		inTransaction(() -> pm.createUpdateQuery(MetaProduct.class).setValue(MetaProduct.QUANTITY, 9)
				.where(Restrictions.in(MetaProduct.AVAILABILITY, MetaAvailability.IN_STOCK, MetaAvailability.SOLD_OUT)).execute());
		assertEquals(9, (int) inTransaction(() -> pm.<MetaProduct> get(id).getQuantity()));
	}

	@Test
	public void countsEventsPerTypeOverJmx() throws Exception
	{
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final ObjectName name = new ObjectName("com.calvitro.kernel:name=TypeSystemStatistics");
		boolean listed = false;
		// The MBean lists one attribute per type, event and period; this checks that the
		// MetaProduct create-per-hour counter is among them.
		for (final MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes())
		{
			listed |= attribute.getName().equals("MetaProduct - Create - hour");
		}
		assertTrue(listed);

		// events of the other tests, still under way, are counted before the start
		final TimeoutThreadPoolExecutor eventExecutor = ctx.getBean("eventTaskExecutor", TimeoutThreadPoolExecutor.class);
		// Waits until the event executor has no queued or active controllers, so events from other
		// tests are counted before the baseline is read.
		TestKernel.await(() -> eventExecutor.getControllerQueueSize() == 0 && eventExecutor.getActiveControllersCount() == 0);
		final long created = count(name, "MetaProduct - Create - hour");
		final long deleted = count(name, "MetaProduct - Delete - minute");
		// Two creates in one transaction and one delete in the next, which remove takes by id.
		final HybrisId id = inTransaction(() -> {
			createProduct("jmx1");
			return createProduct("jmx2").getId();
		});
		inTransaction(() -> {
			pm.remove(id);
			return null;
		});
		// the events reach the provider asynchronously
		TestKernel.await(() -> count(name, "MetaProduct - Create - hour") >= created + 2
				&& count(name, "MetaProduct - Delete - minute") >= deleted + 1);
		// The await only waits for at least the expected counts; these equalities make sure no
		// extra event was counted.
		assertEquals(created + 2, count(name, "MetaProduct - Create - hour"));
		assertEquals(deleted + 1, count(name, "MetaProduct - Delete - minute"));
	}

	private static long count(final ObjectName name, final String attribute) throws Exception
	{
		// The MBean answers counter values as Strings, which are parsed to long.
		return Long.parseLong((String) ManagementFactory.getPlatformMBeanServer().getAttribute(name, attribute));
	}

	/**
	 * Sets quantity 3, which the DTO test expects, and flushes so the product is written before it
	 * is returned.
	 */
	private static MetaProduct createProduct(final String code)
	{
		final MetaProduct product = pm.create(MetaProduct.class);
		product.setCode(code);
		product.setQuantity(3);
		pm.flush();
		return product;
	}

	private static <T> T inTransaction(final Supplier<T> work)
	{
		return TestKernel.inTransaction(ctx, TENANT, work);
	}

	/**
	 * The DTO of MetaProduct: the id, and the attributes of the same names.
	 */
	@ManagedObjectMapping(typeCode = "MetaProduct")
	public static class MetaProductDto
	{
		/**
		 * Marks the field that holds the HybrisId as a string, which copyFromDto uses to find the
		 * stored object.
		 */
		@PrimaryKey
		private String id;
		private String code;
		private int quantity;
		private String availability;
		/**
		 * Starts as an empty mutable map, so a new DTO can take names through put without a setter
		 * call.
		 */
		private Map<Locale, String> name = new HashMap<>();

		public String getId()
		{
			return id;
		}

		public void setId(final String id)
		{
			this.id = id;
		}

		public String getCode()
		{
			return code;
		}

		public void setCode(final String code)
		{
			this.code = code;
		}

		public int getQuantity()
		{
			return quantity;
		}

		public void setQuantity(final int quantity)
		{
			this.quantity = quantity;
		}

		public String getAvailability()
		{
			return availability;
		}

		public void setAvailability(final String availability)
		{
			this.availability = availability;
		}

		public Map<Locale, String> getName()
		{
			return name;
		}

		public void setName(final Map<Locale, String> name)
		{
			this.name = name;
		}
	}
}
