package com.calvitro.kernel.api;

/**
 * Callbacks to kernel after any schema change are done to migrate data <br>
 * <BR>
 *
 */
public interface MigrateDataCallback
{
	/**
	 * This method migrates all necessary date in kernel repository.
	 */
	void migrateData();
}
