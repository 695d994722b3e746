/*
 * Turns each domain resource of an extension into an unmarshalled Types tree through the injected
 * Spring OXM Unmarshaller. It produces one Types per resource, in the order the extension yields
 * the resources.
 */
package com.calvitro.kernel.typesystem.builder;

import com.calvitro.kernel.typesystem.xml.Types;
import com.calvitro.kernel.utils.DomainExtension;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.transform.stream.StreamSource;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.oxm.Unmarshaller;

public class DefaultTypeDefinitionReader implements TypeDefinitionReader
{
	private Unmarshaller unmarshaller;

	@Override
	public Collection<Types> readDefinitionForExtension(final DomainExtension extension)
	{
		final Collection<Types> result = new ArrayList<Types>();
		for (final Resource domain : extension.getDomainResources())
		{
			result.add(parseDomain(extension.getName(), domain));
		}
		return result;
	}

	private Types parseDomain(final String extension, final Resource domain)
	{
		// Try-with-resources closes the stream on both success and failure. Read errors become an
		// IllegalArgumentException naming the resource and the extension.
		try (final InputStream is = domain.getInputStream())
		{
			return (Types) unmarshaller.unmarshal(new StreamSource(is));
		}
		catch (final IOException e)
		{
			throw new IllegalArgumentException("Error while parsing domain definition " + domain + " for extension " + extension,
					e);
		}
	}

	@Required
	public void setUnmarshaller(final Unmarshaller unmarshaller)
	{
		this.unmarshaller = unmarshaller;
	}

}
