package com.calvitro.kernel.persistence.config;

import com.calvitro.kernel.persistence.PersistenceEngine;

import java.util.Collection;
import java.util.Set;

/**
 * Resolves which persistence engine handles each type code or model class.
 */
public interface PersistenceConfiguration
{
	/**
	 *
	 * @param typeCode
	 *           the unique type Code
	 * @return associated PersistenceEngine
	 */
	PersistenceEngine getEngineForTypeCode(String typeCode);

	/**
	 * Returns all type codes which should be persisted by a given persistence engine.
	 * 
	 * @param engine
	 * @return set of type codes
	 */
	Set<String> getTypeCodesForEngine(PersistenceEngine engine);

	/**
	 * Resolves the model class to its managed object type code and looks up the engine for that
	 * code.
	 */
	PersistenceEngine getEngineForModel(final Class<?> modelClass);

	/**
	 * Returns a configured engine that is an instance of the given class.
	 * 
	 * @param clazz
	 * @return engine, or <code>null</code> if there is no engine of the given class.
	 */
	<T extends PersistenceEngine> T getEngineOfType(final Class<T> clazz);

	/**
	 * Lists every engine this configuration knows about.
	 */
	Collection<PersistenceEngine> getConfiguredEngines();
}
