/*
 * Fluent builder for EngineConfiguration. defaultEngine sets the fallback engine, and each engine
 * call starts a TypeEngineMappingBuilder, kept in call order. A mapping builder can chain to the
 * next engine through its own engine method, but it has no way back to the outer build, so callers
 * keep the outer builder to finish. The outer build calls each mapping builder's build and stores
 * the mappings in the order they were added.
 */
package com.calvitro.kernel.persistence.config;

import com.calvitro.kernel.persistence.PersistenceEngine;

import java.util.ArrayList;
import java.util.List;

public class EngineConfigurationBuilder
{

	private PersistenceEngine defaultEngine;
	/**
	 * List order decides the order of the mappings in the built configuration.
	 */
	private final List<TypeEngineMappingBuilder> builders = new ArrayList<>();

	public EngineConfigurationBuilder defaultEngine(final PersistenceEngine engine)
	{
		this.defaultEngine = engine;
		return this;
	}

	public TypeEngineMappingBuilder engine(final PersistenceEngine engine)
	{
		TypeEngineMappingBuilder builder = new TypeEngineMappingBuilder(this, engine);
		this.builders.add(builder);
		return builder;
	}

	public EngineConfiguration build()
	{
		EngineConfiguration cfg = new EngineConfiguration();
		cfg.setDefaultEngine(this.defaultEngine);
		// With no engine call the mappings are never set, so the built configuration's getter
		// falls back to an empty list.
		if (!this.builders.isEmpty())
		{
			final List<TypeEngineMapping> mappings = new ArrayList<>();
			for (final TypeEngineMappingBuilder builder : this.builders)
			{
				mappings.add(builder.build());
			}
			cfg.setTypeEngineMappings(mappings);
		}
		return cfg;
	}

	static class TypeEngineMappingBuilder
	{

		private final EngineConfigurationBuilder parent;
		private final PersistenceEngine engine;
		private String includeExtensions;
		private String excludeExtensions;
		private String includeTypeCodes;
		private String excludeTypeCodes;

		public TypeEngineMappingBuilder(final EngineConfigurationBuilder parent, final PersistenceEngine engine)
		{
			super();
			this.parent = parent;
			this.engine = engine;
		}

		public TypeEngineMappingBuilder includeExtensions(String extensions)
		{
			// A second call throws even with the same value. A null argument leaves the field
			// unset, so a later call is still accepted; the three setters below follow the same
			// rule.
			if (this.includeExtensions != null)
			{
				throw new IllegalStateException("IncludeExtensions already set");
			}
			this.includeExtensions = extensions;
			return this;
		}

		public TypeEngineMappingBuilder excludeExtensions(String extensions)
		{
			if (this.excludeExtensions != null)
			{
				throw new IllegalStateException("ExcludeExtensions already set");
			}
			this.excludeExtensions = extensions;
			return this;
		}

		public TypeEngineMappingBuilder includeTypeCodes(String typeCodes)
		{
			if (this.includeTypeCodes != null)
			{
				throw new IllegalStateException("IncludeTypeCodes already set");
			}
			this.includeTypeCodes = typeCodes;
			return this;
		}

		public TypeEngineMappingBuilder excludeTypeCodes(String typeCodes)
		{
			if (this.excludeTypeCodes != null)
			{
				throw new IllegalStateException("ExcludeTypeCodes already set");
			}
			this.excludeTypeCodes = typeCodes;
			return this;
		}

		public TypeEngineMappingBuilder engine(final PersistenceEngine engine)
		{
			// Registers a new mapping builder on the parent; this builder's state stays as it is
			// and is still built by the parent.
			return this.parent.engine(engine);
		}

		public TypeEngineMapping build()
		{
			TypeEngineMapping mapping = new TypeEngineMapping();
			mapping.setEngine(this.engine);
			// Only the filters that were set are copied, so the rest stay null on the mapping.
			if (this.includeExtensions != null)
			{
				mapping.setIncludeExtensions(this.includeExtensions);
			}
			if (this.excludeExtensions != null)
			{
				mapping.setExcludeExtensions(this.excludeExtensions);
			}
			if (this.includeTypeCodes != null)
			{
				mapping.setIncludeTypeCodes(this.includeTypeCodes);
			}
			if (this.excludeTypeCodes != null)
			{
				mapping.setExcludeTypeCodes(this.excludeTypeCodes);
			}
			return mapping;
		}
	}
}
