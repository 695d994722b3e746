package com.calvitro.kernel.persistence.importing.streaming;

import com.calvitro.kernel.persistence.importing.ImportCacheSynchMode;

/**
 * Streaming data import context used for for import settings configuration.
 */
public interface ImportContext
{

	/**
	 * True - if we can skip real db creation for entities. Delta import mode.
	 * @return true - if delta import.
	 */
	boolean isIncremental();

	/**
	 * Get memCache sync strategy. {@link ImportCacheSynchMode}
	 *
	 * @return synchronization mode for memcache.
	 */
	ImportCacheSynchMode getImportCacheSynchMode();

	/**
	 * Should we ignore exceptions during import.
	 *
	 * @return true if we should ignore exceptions during import.
	 */
	boolean isIgnoreErrors();

	/**
	 * Used for key-mapping
	 *
	 * @return the id should be meaningful only within the the scope of a single import session
	 */
	String getSessionId();
}
