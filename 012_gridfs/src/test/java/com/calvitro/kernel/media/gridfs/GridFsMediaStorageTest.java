/*
 * Checks MediaStorage on GridFS against an in-process MongoDB: start() starts the database, hands
 * its URL to the Spring context through the mongo.url system property, then takes the storage and
 * tenant service from that context. Every storage call runs through inTenant, which sets the
 * tenant for the call. All tests share one database, so each works in its own tenants or names,
 * and tenant separation is checked by reading one tenant's media from another.
 */
package com.calvitro.kernel.media.gridfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.MediaStorage;
import com.calvitro.kernel.api.StoredMediaData;
import com.calvitro.kernel.media.storage.exceptions.InvalidMediaIdException;
import com.calvitro.kernel.media.storage.exceptions.MediaNotFoundException;
import com.calvitro.kernel.stubs.mongodb.MongoDBStub;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * MediaStorage on GridFS (the 011 and 012 Spring XML) over the MongoDB stand-in.
 */
public class GridFsMediaStorageTest
{
	private static MongoDBStub mongoDB;
	private static ClassPathXmlApplicationContext context;
	private static MediaStorage mediaStorage;
	private static TenantContextService tenantContextService;

	@BeforeClass
	public static void start()
	{
		mongoDB = new MongoDBStub(0).start();
		// Set before the context is created, so the XML can resolve the property while it loads.
		System.setProperty("mongo.url", mongoDB.getUrl());
		context = new ClassPathXmlApplicationContext("test-gridfs-context.xml");
		mediaStorage = context.getBean(MediaStorage.class);
		tenantContextService = context.getBean(TenantContextService.class);
	}

	@AfterClass
	public static void stop()
	{
		context.close();
		mongoDB.stop();
	}

	@Test
	public void storedMediaReadsBackWithMetadataAndIsFoundByName() throws Exception
	{
		final byte[] content = new byte[300_000]; // more than one GridFS chunk
		// A fixed seed gives the same bytes on every run, so a failure repeats.
		new Random(7).nextBytes(content);
		final Map<String, Object> metaData = ImmutableMap.<String, Object>of("contentType", "image/png", "author", "ann");

		final StoredMediaData stored = inTenant("t1", () -> mediaStorage.storeMedia("pic.png", metaData, new ByteArrayInputStream(content)));
		assertEquals(content.length, stored.getLength());

		// The stream is opened inside the tenant but read and closed after inTenant has returned.
		try (InputStream in = inTenant("t1", () -> mediaStorage.getMediaAsStream(stored.getId())))
		{
			assertArrayEquals(content, ByteStreams.toByteArray(in));
		}
		final Map<String, Object> read = inTenant("t1", () -> mediaStorage.getMediaMetaData(stored.getId()));
		assertEquals("image/png", read.get("contentType"));
		assertEquals("ann", read.get("author"));

		final Collection<StoredMediaData> found = inTenant("t1", () -> mediaStorage.findMediaByName("pic.png"));
		assertEquals(1, found.size());
		assertEquals(stored.getId(), found.iterator().next().getId());
		// The same name in t2 finds nothing: lookup by name is per tenant.
		assertTrue(inTenant("t2", () -> mediaStorage.findMediaByName("pic.png")).isEmpty());
	}

	@Test
	public void deletedMediaIsNotFound() throws Exception
	{
		final String id = store("t1", "deleted.txt");
		inTenant("t1", () -> {
			mediaStorage.deleteMedia(id);
			return null;
		});
		assertNotFound("t1", id);
		assertTrue(inTenant("t1", () -> mediaStorage.findMediaByName("deleted.txt")).isEmpty());
	}

	@Test
	public void clearRemovesTheTenantsMediaOnly() throws Exception
	{
		final String id = store("t3", "a.txt");
		final String otherTenantsId = store("t4", "a.txt");
		inTenant("t3", () -> {
			mediaStorage.clear();
			return null;
		});
		assertNotFound("t3", id);
		// The other tenant's media keeps its metadata, the one contentType entry that store()
		// wrote.
		assertEquals(1, inTenant("t4", () -> mediaStorage.getMediaMetaData(otherTenantsId)).size());
	}

	@Test
	public void unknownOrMalformedIdIsRefused() throws Exception
	{
		// A fresh ObjectId is well formed but names no file, so it must be reported as not found
		// rather than invalid.
		assertNotFound("t1", new ObjectId().toHexString());
		try
		{
			// A string that is not a hex ObjectId is refused with InvalidMediaIdException, not
			// MediaNotFoundException.
			inTenant("t1", () -> mediaStorage.getMediaAsStream("not-an-id"));
			fail();
		}
		catch (final InvalidMediaIdException e)
		{
			// expected
		}
	}

	private String store(final String tenant, final String name) throws Exception
	{
		// The content is the name's UTF-8 bytes, e.g. "a.txt" stores 5 bytes, and the returned id
		// is the only handle to it.
		return inTenant(tenant, () -> mediaStorage.storeMedia(name, Collections.<String, Object>singletonMap("contentType", "text/plain"),
				new ByteArrayInputStream(name.getBytes("UTF-8")))).getId();
	}

	/**
	 * Both reads, stream and metadata, must fail with MediaNotFoundException for the id to count
	 * as gone.
	 */
	private void assertNotFound(final String tenant, final String id) throws Exception
	{
		try
		{
			inTenant(tenant, () -> mediaStorage.getMediaAsStream(id));
			fail();
		}
		catch (final MediaNotFoundException e)
		{
			// expected
		}
		try
		{
			inTenant(tenant, () -> mediaStorage.getMediaMetaData(id));
			fail();
		}
		catch (final MediaNotFoundException e)
		{
			// expected
		}
	}

	private static <T> T inTenant(final String tenant, final Callable<T> call)
	{
		// Wraps the Callable in a TenantContextTemplate for the given tenant; executeWithTenant
		// runs its execute() and hands back the result.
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
