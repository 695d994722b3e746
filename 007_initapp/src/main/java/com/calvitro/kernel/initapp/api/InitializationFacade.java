package com.calvitro.kernel.initapp.api;

import java.io.InputStream;
import java.util.Set;

/**
 * Covers tenant lifecycle and data import. Null tenant arguments mean different things:
 * importResource imports to every tenant, while initialDataForTenants updates none.
 */
public interface InitializationFacade
{

	/**
	 * Block request processing and update all the managed tenants.
	 */
	void initializeSystem();

	/**
	 * Has no tenant parameter, so it reports on the system as a whole rather than on one tenant.
	 */
	boolean isUpToDate();

	/**
	 * True while request processing is blocked, which initializeSystem() does while it updates all
	 * the managed tenants.
	 */
	boolean isBlocked();

	/**
	 * Add new tenants to system and initialize them
	 *
	 * @param tenants
	 *           Set of tenant names to add and initialize
	 */
	void createTenants(Set<String> tenants);

	/**
	 * Remove tenants from system
	 *
	 * @param tenants
	 *           Set of tenant names to remove
	 */
	void removeTenants(Set<String> tenants);

	/**
	 * Get a set of initialized tenants from task engine
	 *
	 * @return Set of tenant names
	 */
	Set<String> getInitializedTenants();


	/**
	 * loads additionalExtensions and config directories from the configuration files, then activate the tenants by
	 * executing system updates
	 *
	 * @param tenants
	 *           a list of tenants which should be prepared, could be {@code null}: no tenants will get updated
	 * @deprecated use {@link #initializeSystem()}
	 */
	@Deprecated
	void initialDataForTenants(Set<String> tenants);


	/**
	 * Loads and imports resources from other sources such as LevelDb, properties and setup file systems.
	 *
	 * @param url
	 *           the resource which should be loaded, The resource type is based on the extension of the URL
	 * @param tenant
	 *           a tenant name to import the data, if tenant is {@code null} system will import to all available tenants
	 * @param incremental
	 *           if {@code true}, the resource content must be unique for the rows, the previous content will not be
	 *           removed
	 * @param ignoreErrors
	 *           if {@code true}, data which cause errors while importing are skipped and counted at the end of data
	 *           import
	 */
	void importResource(String url, String tenant, boolean incremental, boolean ignoreErrors);

	/**
	 * Runs import of resources from other sources such as LevelDb, properties and setup file systems asynchronously.
	 * The aim of this method is to reduce import time by utilizing many nodes concurrently (it accept only these which
	 * have type set to worker).
	 * It is recommended to use this method only when you have many worker nodes as all work will be executed on a subset
	 * of all available nodes and other will be idle.
	 * Results are available in logs
	 *
	 * @param url the resource to import (this needs to be accessible from all worker nodes - e.g. local path can not be
	 *            used)
	 * @param tenant tenant to import
	 * @param incremental see importResource
	 * @param ignoreErrors see importResource
	 */
	void importResourceAsync(String url, String tenant, boolean incremental, boolean ignoreErrors);

	/**
	 * Loads a file based resource (ZIP/TAR) to local file system and executes importResources().
	 *
	 * @param string
	 *           name of the file (including package name in the path, / as package delimiter)
	 * @param is
	 *           stream to the file (i.e. archive), the stream will got closed after file extract
	 * @param incremental
	 *           see importResource
	 * @param ignoreErrors
	 *           see importResource
	 */
	void importFile(String string, InputStream is, boolean incremental, boolean ignoreErrors);

	/**
	 * Creates a ImpEx based schema on the persistence level
	 *
	 * @param additionalExtensions
	 *           configuration to load extensions from
	 */
	void initializeSchema(String additionalExtensions);

	/**
	 * Loads project data from extensions into the system
	 *
	 * @param additionalExtensions
	 *           configuration to load extensions from
	 */
	void loadProjectData(String additionalExtensions);
}
