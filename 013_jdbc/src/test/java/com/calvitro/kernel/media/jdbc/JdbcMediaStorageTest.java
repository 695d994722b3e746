/*
 * Checks MediaStorage on JDBC inside the kernel context, reading through two storages: the
 * context's own, and a DefaultMediaStorage assembled in start() with jdbcStreamMediaStorage as its
 * only strategy. All writes and metadata reads go through the context's storage, while every
 * stream read, including each not-found check, runs through both. The system is initialized before
 * any storage is taken, and every call runs in a tenant via inTenant.
 */
package com.calvitro.kernel.media.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.MediaStorage;
import com.calvitro.kernel.api.StoredMediaData;
import com.calvitro.kernel.media.DefaultMediaStorage;
import com.calvitro.kernel.media.storage.MediaStorageStrategy;
import com.calvitro.kernel.media.storage.exceptions.MediaNotFoundException;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * MediaStorage on JDBC (the 011 and 013 Spring XML) in the kernel on in-memory HSQLDB, whose system
 * initialisation creates the media table; jdbcMediaStorageStrategy, and jdbcStreamMediaStorage for reading.
 */
public class JdbcMediaStorageTest
{
	private static ClassPathXmlApplicationContext context;
	private static MediaStorage mediaStorage;
	private static MediaStorage streamMediaStorage;
	private static TenantContextService tenantContextService;

	@BeforeClass
	public static void start()
	{
		context = new ClassPathXmlApplicationContext("test-media-jdbc-context.xml");
		// Runs first, since the media table must exist before anything is stored.
		context.getBean(InitializationService.class).initializeSystem();
		mediaStorage = context.getBean(MediaStorage.class);
		tenantContextService = context.getBean(TenantContextService.class);

		// Built by hand rather than by Spring, so afterPropertiesSet has to be called here to
		// finish its setup.
		final DefaultMediaStorage stream = new DefaultMediaStorage();
		stream.setStrategies(Collections.singleton(context.getBean("jdbcStreamMediaStorage", MediaStorageStrategy.class)));
		stream.setTenantContextService(tenantContextService);
		stream.afterPropertiesSet();
		streamMediaStorage = stream;
	}

	@AfterClass
	public static void stop()
	{
		context.close();
	}

	@Test
	public void storedMediaReadsBackWithMetadataAndIsFoundByName() throws Exception
	{
		final byte[] content = new byte[300_000];
		new Random(7).nextBytes(content);
		final Map<String, Object> metaData = ImmutableMap.<String, Object>of("contentType", "image/png", "author", "ann");

		final StoredMediaData stored = inTenant("t1", () -> mediaStorage.storeMedia("pic.png", metaData, new ByteArrayInputStream(content)));
		assertEquals(content.length, stored.getLength());

		// The same stored bytes must read back identically through either strategy.
		for (final MediaStorage storage : new MediaStorage[] { mediaStorage, streamMediaStorage })
		{
			try (InputStream in = inTenant("t1", () -> storage.getMediaAsStream(stored.getId())))
			{
				assertArrayEquals(content, ByteStreams.toByteArray(in));
			}
		}
		final Map<String, Object> read = inTenant("t1", () -> mediaStorage.getMediaMetaData(stored.getId()));
		assertEquals("image/png", read.get("contentType"));
		assertEquals("ann", read.get("author"));
		// content.length is an int, so assertEquals compares boxed objects: the stored
		// contentLength must be an Integer 300000, and a Long of the same value would not be
		// equal.
		assertEquals(content.length, read.get("contentLength"));

		final Collection<StoredMediaData> found = inTenant("t1", () -> mediaStorage.findMediaByName("pic.png"));
		assertEquals(1, found.size());
		assertEquals(stored.getId(), found.iterator().next().getId());
		assertEquals(content.length, found.iterator().next().getLength());
	}

	@Test
	public void deletedMediaIsNotFound() throws Exception
	{
		final String id = store("t1", "deleted.txt");
		inTenant("t1", () -> {
			mediaStorage.deleteMedia(id);
			return null;
		});
		assertNotFound(id);
		assertTrue(inTenant("t1", () -> mediaStorage.findMediaByName("deleted.txt")).isEmpty());
	}

	@Test
	public void clearRemovesTheTenantsMedia() throws Exception
	{
		// In SQL LIKE an underscore matches any one character, so "t_2" used as a pattern would
		// also match "tx2"; clearing t_2 must leave tx2's media in place, as the last assertion
		// checks.
		final String id = store("t_2", "a.txt");
		final String other = store("tx2", "a.txt");
		inTenant("t_2", () -> {
			mediaStorage.clear();
			return null;
		});
		assertNotFound(id);
		assertTrue(inTenant("t_2", () -> mediaStorage.findMediaByName("a.txt")).isEmpty());
		assertEquals(other, inTenant("tx2", () -> mediaStorage.findMediaByName("a.txt")).iterator().next().getId());
	}

	@Test
	public void unknownOrMalformedIdIsRefused() throws Exception
	{
		// A well-formed id for tenant t1 built from a random UUID, so it names no stored media.
		assertNotFound(HybrisId.valueOf(UUID.randomUUID().toString(), YMediaData._TYPECODE, "t1").toString());
		// Here a malformed id is reported as not found as well.
		assertNotFound("not-an-id");
	}

	private String store(final String tenant, final String name) throws Exception
	{
		return inTenant(tenant, () -> mediaStorage.storeMedia(name, Collections.<String, Object>singletonMap("contentType", "text/plain"),
				new ByteArrayInputStream(name.getBytes("UTF-8")))).getId();
	}

	private void assertNotFound(final String id) throws Exception
	{
		// Stream reads are checked on both storages, metadata only on the context's own, and every
		// check runs in tenant t1.
		for (final MediaStorage storage : new MediaStorage[] { mediaStorage, streamMediaStorage })
		{
			try
			{
				inTenant("t1", () -> storage.getMediaAsStream(id));
				fail();
			}
			catch (final MediaNotFoundException e)
			{
				// expected
			}
		}
		try
		{
			inTenant("t1", () -> mediaStorage.getMediaMetaData(id));
			fail();
		}
		catch (final MediaNotFoundException e)
		{
			// expected
		}
	}

	/**
	 * Runs the call with the tenant set and returns its result; all storage access in this class
	 * goes through it.
	 */
	private static <T> T inTenant(final String tenant, final Callable<T> call)
	{
		return tenantContextService.executeWithTenant(new TenantContextTemplate<T>(tenant)
		{
			@Override
			public T execute() throws Exception
			{
				return call.call();
			}
		});
	}
}
