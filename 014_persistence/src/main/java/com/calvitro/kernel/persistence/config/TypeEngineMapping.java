package com.calvitro.kernel.persistence.config;

import com.calvitro.kernel.persistence.PersistenceEngine;

import org.springframework.beans.factory.annotation.Required;

/**
 * A plain holder that keeps the include and exclude strings as given. Nothing here parses or
 * checks them. Only the engine is marked as required. Any combination of filters may be left null,
 * as the builder leaves unset values null.
 */
public class TypeEngineMapping
{
	private String includeExtensions;
	private String excludeExtensions;
	private String includeTypeCodes;
	private String excludeTypeCodes;
	private PersistenceEngine engine;

	/**
	 * @return the engine
	 */
	public PersistenceEngine getEngine()
	{
		return this.engine;
	}

	/**
	 * @param engine
	 *           the engine to set
	 */
	@Required
	public void setEngine(final PersistenceEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * @return the includeExtensions
	 */
	public String getIncludeExtensions()
	{
		return this.includeExtensions;
	}

	/**
	 * @param includeExtensions
	 *           the includeExtensions to set
	 */
	public void setIncludeExtensions(String includeExtensions)
	{
		this.includeExtensions = includeExtensions;
	}

	/**
	 * @return the excludeExtensions
	 */
	public String getExcludeExtensions()
	{
		return this.excludeExtensions;
	}

	/**
	 * @param excludeExtensions
	 *           the excludeExtensions to set
	 */
	public void setExcludeExtensions(String excludeExtensions)
	{
		this.excludeExtensions = excludeExtensions;
	}

	/**
	 * @return the includeTypeCodes
	 */
	public String getIncludeTypeCodes()
	{
		return this.includeTypeCodes;
	}

	/**
	 * @param includeTypeCodes
	 *           the includeTypeCodes to set
	 */
	public void setIncludeTypeCodes(String includeTypeCodes)
	{
		this.includeTypeCodes = includeTypeCodes;
	}

	/**
	 * @return the excludeTypeCodes
	 */
	public String getExcludeTypeCodes()
	{
		return this.excludeTypeCodes;
	}

	/**
	 * @param excludeTypeCodes
	 *           the excludeTypeCodes to set
	 */
	public void setExcludeTypeCodes(String excludeTypeCodes)
	{
		this.excludeTypeCodes = excludeTypeCodes;
	}

}
