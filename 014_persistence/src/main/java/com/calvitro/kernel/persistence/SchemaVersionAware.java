package com.calvitro.kernel.persistence;

import java.util.Collection;

/**
 * An extension to PersistenceEngine that allows storing and retrieving meta data about the stored datamodel versions
 *
 */
public interface SchemaVersionAware extends PersistenceEngineManagement
{
	/**
	 * Saves the current version info of the system (e.g. type system datamodel change). There should always only be one
	 * version info at a time - any previous instance of those should be deleted in the process as well (also see
	 * {@link #deleteAllVersionInfo()}).
	 *
	 * @param versionInfo
	 *           - the current version info for the system
	 */
	public void saveVersionInfo(VersionInfo versionInfo);

	/**
	 * Deletes all previously saved version info objects.
	 */
	public void deleteAllVersionInfo();

	/**
	 * Returns all previously saved version info objects.
	 *
	 * @return the version infos
	 */
	public Collection<VersionInfo> getVersionInfo();

}
