/*
 * Exposes schema migration steps by handing them to MigrationManagement, and combines them in
 * update to bring an outdated system to the current version. Each call that reaches the migration
 * service goes through getMigrationService, which throws SystemNotInitializedException unless the
 * system is initialized.
 */
package com.calvitro.kernel.initapp.facades;

import com.calvitro.kernel.initapp.api.MigrationFacade;
import com.calvitro.kernel.initapp.exceptions.SystemNotInitializedException;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.services.migration.MigrationManagement;

import org.springframework.beans.factory.annotation.Required;

/**
 * Default implementation of {@link MigrationFacade}
 */
public class DefaultMigrationFacade implements MigrationFacade
{
	private MigrationManagement migrationService;

	private InitializationService initializationService;

	@Override
	public boolean isMigrationRunning()
	{
		return getMigrationService().isMigrationRunning();
	}

	@Override
	public void expandSchema()
	{
		getMigrationService().expandSchema();
	}

	@Override
	public void migrateData()
	{
		getMigrationService().migrateData();
	}

	@Override
	public void cleanSchema()
	{
		getMigrationService().cleanSchema();
	}

	@Override
	public String getExpandSchemaScript()
	{
		return getMigrationService().getExpandSchemaScript();
	}

	@Override
	public String getCleanSchemaScript()
	{
		return getMigrationService().getCleanSchemaScript();
	}

	@Override
	public void update()
	{

		// An up-to-date system is left alone, and this return happens before any initialization
		// check.
		if (initializationService.isUpToDate())
		{
			return;
		}

		// When only the current version is initialized, the initialization service updates in
		// place and no migration step runs.
		if (initializationService.isOnlyCurrentVersionInitialized())
		{
			initializationService.update();
		}
		else
		{
			// Otherwise the three steps run in this order, and cleanSchema is called only after
			// migrateDataSynchronously returns.
			getMigrationService().expandSchema();
			getMigrationService().migrateDataSynchronously();
			getMigrationService().cleanSchema();
		}

	}

	private MigrationManagement getMigrationService()
	{

		if (!initializationService.isInitialized())
		{
			throw new SystemNotInitializedException("System is not initialized.");
		}
		return migrationService;
	}

	@Required
	public void setInitializationService(final InitializationService initializationService)
	{
		this.initializationService = initializationService;
	}

	@Required
	public void setMigrationService(final MigrationManagement migrationService)
	{
		this.migrationService = migrationService;
	}
}
