/*
 * Declares read access to domain XML files, type codes and an application version; a single file
 * is looked up by a name pattern.
 */
package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.AppVersion;

import java.util.Collection;
import java.util.Set;

public interface VersionInfo
{

	Collection<DomainXmlFile> getDomainXmlFiles();

	/**
	 * @param fileNameRegExp
	 * @return the domain xml file
	 */
	DomainXmlFile getDomainXmlFile(String fileNameRegExp);

	Set<String> getTypeCodes();

	AppVersion getVersion();
}
