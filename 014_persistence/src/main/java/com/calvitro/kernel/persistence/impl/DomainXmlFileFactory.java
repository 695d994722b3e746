package com.calvitro.kernel.persistence.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.persistence.DomainXmlFile;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

/**
 * Can be used to create {@link DomainXmlFile} instances easily from different source types.
 */
public class DomainXmlFileFactory
{

	/**
	 * Creates a domain xml file from given resource
	 *
	 * @param resource
	 * @return a persistable domain xml file
	 */
	public DomainXmlFile createDomainXMLFile(final Resource resource)
	{
		// The stream is closed here because the overload it delegates to does not close it.
		try (InputStream inputStream = resource.getInputStream())
		{
			return createDomainXMLFile(resource.getFilename(), inputStream);
		}
		catch (final IOException e)
		{
			throw new IllegalArgumentException("Cannot read domain.xml file.\n" + e.getMessage(), e);
		}
	}

	/**
	 * Creates a domain xml file from given {@link InputStream}.
	 *
	 * @param name
	 *           - name of xml file
	 * @param inputStream
	 * @return a persistable domain xml file<br>
	 *         Note: The method does not close the given {@link InputStream}!
	 */
	public DomainXmlFile createDomainXMLFile(final String name, final InputStream inputStream)
	{
		String xmlStringRepresentation;
		try
		{
			// The hash is taken over the decoded text encoded again as UTF-8, not over the raw
			// input bytes. Inputs that decode to the same text therefore get the same hash.
			xmlStringRepresentation = IOUtils.toString(inputStream, "UTF-8");
			final byte[] bytesOfMessage = xmlStringRepresentation.getBytes("UTF-8");
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// An MD5 digest is 16 bytes, so the Base64 hash is always 24 characters ending in
			// "==".
			final String hash = Base64.encodeBase64String(messageDigest.digest(bytesOfMessage));
			return new DomainXmlFile(name, xmlStringRepresentation, hash);
		}
		catch (final IOException e)
		{
			throw new IllegalArgumentException("Cannot read domain.xml file.\n" + e.getMessage(), e);
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("MD5 algorithm not found." + e.getMessage(), e);
		}
	}

	/**
	 * Create a domain xml from resource file.
	 *
	 * @param name
	 * @param resource
	 * @return a persistable domain xml file
	 */
	public DomainXmlFile createDomainXMLFile(final String name, final String resource)
	{
		// The path is resolved relative to this class's package unless it starts with "/". For a
		// missing resource the stream is null, and try-with-resources then skips the close.
		try (final InputStream xmlResourceStream = getClass().getResourceAsStream(resource))
		{
			// A missing resource ends in a NullPointerException, not the IllegalArgumentException
			// below.
			Preconditions.checkNotNull(xmlResourceStream, "Resource stream must not be null");
			return createDomainXMLFile(name, xmlResourceStream);
		}
		catch (final IOException e)
		{
			throw new IllegalArgumentException("Cannot read resource file.\n" + e.getMessage(), e);
		}
	}
}
