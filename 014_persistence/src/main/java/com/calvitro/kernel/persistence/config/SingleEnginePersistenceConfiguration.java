/*
 * Routes every type code and model class to the one injected engine, ignoring the arguments. For
 * any engine argument, it reports all managed object type codes of the type system, so the engine
 * and the type system must both be set before use.
 */
package com.calvitro.kernel.persistence.config;

import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.typesystem.TypeSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;

public class SingleEnginePersistenceConfiguration implements PersistenceConfiguration
{

	private PersistenceEngine persistenceEngine;
	private TypeSystem typeSystem;

	@Override
	public PersistenceEngine getEngineForTypeCode(String typeCode)
	{
		return this.persistenceEngine;
	}

	@Override
	public Set<String> getTypeCodesForEngine(PersistenceEngine engine)
	{
		// The engine argument is not compared, so even an unconfigured engine receives every type
		// code.
		return this.typeSystem.getManagedObjectTypeCodes();
	}

	@Override
	public PersistenceEngine getEngineForModel(final Class<?> modelClass)
	{
		return this.persistenceEngine;
	}

	@Override
	public Collection<PersistenceEngine> getConfiguredEngines()
	{
		// Returns an immutable one-element collection built from the current engine field.
		return Collections.singleton(this.persistenceEngine);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends PersistenceEngine> T getEngineOfType(final Class<T> clazz)
	{
		// Returns the engine only if it is an instance of the requested class, otherwise null.
		return clazz.isAssignableFrom(this.persistenceEngine.getClass()) ? (T) this.persistenceEngine : null;
	}

	/**
	 * @param persistenceEngine
	 *           the persistenceEngine to set
	 */
	@Required
	public void setPersistenceEngine(final PersistenceEngine persistenceEngine)
	{
		this.persistenceEngine = persistenceEngine;
	}

	/**
	 * @param typeSystem
	 *           the typeSystem to set
	 */
	@Required
	public void setTypeSystem(TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}
}
