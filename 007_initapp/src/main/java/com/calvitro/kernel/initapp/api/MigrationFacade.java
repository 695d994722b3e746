package com.calvitro.kernel.initapp.api;

/**
 * update() covers expandSchema, migrateData and cleanSchema together. The two script getters
 * return text for the remaining part of a migration when the schema steps are skipped.
 */
public interface MigrationFacade {

	boolean isMigrationRunning();

	/**
	 * Run schema evolution scripts if exists. If automigration was disabled in configuration
	 * (`platform.migration.disable`) call will be skipped
	 */
	void expandSchema();

	/**
	 * Get expandSchema script as a string. Script could be used for help getting remaining part of migration
	 */
	String getExpandSchemaScript();

	/**
	 * Migrate data
	 */
	void migrateData();

	/**
	 * Run clean schema scripts if exists. If automigration was disabled in configuration (`platform.migration.disable`)
	 * call will be skipped
	 */
	void cleanSchema();

	/**
	 * Get cleanSchema script as a string. Script could be used for help getting remaining part of migration
	 */
	String getCleanSchemaScript();

	/**
	 * includes expandSchema, migrateData and cleanSchema
	 */
	void update();

}
