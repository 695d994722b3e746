/*
 * Mutable holder of one application version, its domain XML files and its type codes. Files are
 * kept in insertion order and may repeat, while type codes are deduplicated. The getters return
 * the live collections, so later add calls are visible to anyone already holding them.
 */
package com.calvitro.kernel.persistence.impl;

import com.google.common.base.Objects;
import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.persistence.DomainXmlFile;
import com.calvitro.kernel.persistence.VersionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VersionInfoImpl implements VersionInfo
{
	private final List<DomainXmlFile> domainXmlFiles;
	private final Set<String> typeCodes;
	private final AppVersion appVersion;

	public VersionInfoImpl(final AppVersion appVersion)
	{
		domainXmlFiles = new ArrayList<>();
		typeCodes = new HashSet<>();
		this.appVersion = appVersion;
	}

	@Override
	public Collection<DomainXmlFile> getDomainXmlFiles()
	{
		return domainXmlFiles;
	}

	@Override
	public DomainXmlFile getDomainXmlFile(final String filename)
	{
		// Linear search by exact name. It returns the first match when names repeat, and null when
		// none matches.
		for (final DomainXmlFile domainXmlFile : domainXmlFiles)
		{
			if (domainXmlFile.getName().equals(filename))
			{
				return domainXmlFile;
			}
		}
		return null;
	}

	public void addDomainXmlFile(final DomainXmlFile file)
	{
		domainXmlFiles.add(file);
	}

	public void addDomainXmlFiles(final Collection<DomainXmlFile> files)
	{
		domainXmlFiles.addAll(files);
	}

	public void addTypeCode(final String typeCode)
	{
		typeCodes.add(typeCode);
	}

	public void addTypeCodes(final Collection<String> codes)
	{
		typeCodes.addAll(codes);
	}

	@Override
	public AppVersion getVersion()
	{
		return appVersion;
	}

	@Override
	public Set<String> getTypeCodes()
	{
		return typeCodes;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The version is left out of the hash. Objects equal under equals still hash alike,
		// because equals also requires equal files and type codes.
		result = prime * result + ((domainXmlFiles == null) ? 0 : domainXmlFiles.hashCode());
		result = prime * result + ((typeCodes == null) ? 0 : typeCodes.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else if ((obj instanceof VersionInfo))
		{
			final VersionInfo other = (VersionInfo) obj;
			// Equality accepts any VersionInfo implementation and compares version, files and type
			// codes. Files are compared in order, so the same files added in a different order are
			// not equal.
			return Objects.equal(getVersion(), other.getVersion()) && Objects.equal(getDomainXmlFiles(), other.getDomainXmlFiles())
					&& Objects.equal(getTypeCodes(), other.getTypeCodes());
		}
		return false;
	}
}
