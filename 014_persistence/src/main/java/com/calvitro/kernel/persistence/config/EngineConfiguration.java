package com.calvitro.kernel.persistence.config;

import com.calvitro.kernel.persistence.PersistenceEngine;

import java.util.Collections;
import java.util.List;

public class EngineConfiguration
{
	/**
	 * This may stay null, since the builder copies it even when it was never set.
	 */
	private PersistenceEngine defaultEngine;

	private List<TypeEngineMapping> typeEngineMappings;

	/**
	 * @return the defaultEngine
	 */
	public PersistenceEngine getDefaultEngine()
	{
		return this.defaultEngine;
	}

	/**
	 * @param defaultEngine
	 *           the defaultEngine to set
	 */
	public void setDefaultEngine(PersistenceEngine defaultEngine)
	{
		this.defaultEngine = defaultEngine;
	}

	/**
	 * @return the typeEngineMappings, or an empty list if none are set
	 */
	public List<TypeEngineMapping> getTypeEngineMappings()
	{
		// This never returns null, so callers can iterate without a check.
		return this.typeEngineMappings == null ? Collections.emptyList() : this.typeEngineMappings;
	}

	/**
	 * @param typeEngineMappings
	 *           the typeEngineMappings to set
	 */
	public void setTypeEngineMappings(List<TypeEngineMapping> typeEngineMappings)
	{
		this.typeEngineMappings = typeEngineMappings;
	}

}
