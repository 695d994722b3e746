package com.calvitro.kernel.persistence.migration;

import com.calvitro.kernel.api.AppVersion;

/**
 * Multi tenant unified migration status interface.
 */
public interface MigrationStatus
{
	/**
	 * Record that the expand phase of migration has begun.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 */
	void expand(final AppVersion appVersion);

	/**
	 * Record that the migrate phase of migration has begun.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 */
	void migrate(final AppVersion appVersion);

	/**
	 * Record that the collapse phase of migration has begun.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 */
	void collapse(final AppVersion appVersion);

	/**
	 * Record that the expansion phase is completed.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 */
	void finishExpansion(final AppVersion appVersion);

	/**
	 * Record that the migration at data layer is completed.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 */
	void finishMigration(final AppVersion appVersion);

	/**
	 * Record that migration phase of migration has finished cleanly.
	 *
	 * @param appVersion
	 *           App code version which the migration is for.
	 */
	void finish(final AppVersion appVersion);

	/**
	 * Clear the migration status.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 */
	void stop(final AppVersion appVersion);

	/**
	 * Record occurrence of an error during the migration process.
	 *
	 * @param appVersion
	 *           App code version which migration is triggered for.
	 * @param exception
	 *           Thrown exception.
	 */
	void error(final AppVersion appVersion, final Exception exception);

	/**
	 * Check if migration is running.
	 *
	 * @param appVersion
	 *           App code version used to perform migration for.
	 * @return <code>true</code> if migration is running, otherwise it returns <code>false</code>.
	 */
	boolean isMigrationRunning(final AppVersion appVersion);
}
