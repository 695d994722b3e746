/*
 * Exposes the domain XML files of a VersionInfo to DomainExtension as in-memory resources and
 * keeps the VersionInfo for later lookup.
 */
package com.calvitro.kernel.persistence.impl;

import com.calvitro.kernel.persistence.DomainXmlFile;
import com.calvitro.kernel.persistence.VersionInfo;
import com.calvitro.kernel.utils.DomainExtension;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

public class VersionInfoDomainExtension extends DomainExtension
{
	private final VersionInfo versionInfo;

	public VersionInfoDomainExtension(final String name, final VersionInfo versionInfo)
	{
		// The resource list must exist before the super constructor runs, so it is built by a
		// static helper that cannot touch instance fields.
		super(name, getVersionInfoResources(name, versionInfo));
		this.versionInfo = versionInfo;
	}

	private static Collection<Resource> getVersionInfoResources(final String name, final VersionInfo versionInfo)
	{
		final Collection<DomainXmlFile> domainXmlFiles = versionInfo.getDomainXmlFiles();
		// A null file collection fails construction. An empty one yields an extension with no
		// resources.
		if (domainXmlFiles == null)
		{
			throw new IllegalArgumentException("no DomainXmlFile with name: " + name + " exists in provided VersionInfo");
		}
		final Collection<Resource> result = new ArrayList<>(domainXmlFiles.size());
		for (final DomainXmlFile domainXmlFile : domainXmlFiles)
		{
			try
			{
				// Each file's content is re-encoded as UTF-8 bytes. The file name is not carried
				// into the resource.
				result.add(new ByteArrayResource(domainXmlFile.getContent().getBytes("UTF-8")));
			}
			catch (final UnsupportedEncodingException ex)
			{
				// UTF-8 is always available on the Java platform, so this branch only guards the
				// checked exception.
				throw new IllegalStateException(ex);
			}
		}
		return result;
	}

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}
}
