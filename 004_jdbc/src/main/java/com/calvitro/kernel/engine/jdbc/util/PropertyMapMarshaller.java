/*
 * Converts a String-keyed property map to XML bytes with XStream and back, through one shared
 * instance reached via getInstance. marshall returns null for a null map. The stream form of
 * unmarshall reads the whole stream as text and delegates to the package-private string overload.
 * It returns an empty immutable map when the stream is null or reading fails.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.google.common.collect.ImmutableMap;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyMapMarshaller
{
	private static final Logger log = LoggerFactory.getLogger(PropertyMapMarshaller.class);

	private static final PropertyMapMarshaller instance = new PropertyMapMarshaller();

	private final XStream xstream = new XStream();

	public static PropertyMapMarshaller getInstance()
	{
		return instance;
	}

	/**
	 * return converted input stream.
	 */
	public InputStream marshall(final Map<String, Object> map)
	{
		if (map == null)
		{
			return null;
		}
		// getBytes uses the platform default charset, as does IOUtils.toString on the reading
		// side.
		return new ByteArrayInputStream(xstream.toXML(map).getBytes());
	}

	/**
	 * return converted property map, or an empty map if the stream is null or unreadable.
	 */
	public Map<String, Object> unmarshall(final InputStream inputStream)
	{
		try
		{

			if (inputStream != null)
			{
				return unmarshall(IOUtils.toString(inputStream));
			}
		}
		catch (final IOException e)
		{
			log.error("unable to convert in string the inpustream", e);
		}
		return ImmutableMap.of();

	}

	/**
	 * return converted string map.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> unmarshall(final String inputString)
	{
		return (Map<String, Object>) xstream.fromXML(inputString);
	}
}
