/*
 * Once Spring has injected its properties, writes a startup report to the info log in three parts.
 * First come the environment name and each default, local, local-test and environment-profile
 * properties file found, then each persistence engine's connection settings, then the kernel
 * flags. Setters only store values and validate nothing. String values pass through check so that
 * ${...} placeholders print empty, and the password prints only as provided or not provided.
 */
package com.calvitro.kernel.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 *         This spring bean logs on afterPropertiesSet method some information about used persistence
 *         configuration.
 */
public class SystemInformationLogger implements InitializingBean
{

	private static final Logger LOG = LoggerFactory.getLogger(SystemInformationLogger.class);
	private String jdbcUrl;
	private String dataSourceClassName;
	private String username;
	private String password;
	private String jndiName;
	private String mongoUrl;
	private String casssandraUrl;
	private String casssandraClusterName;
	private String casssandraKeyspaceName;
	private String neoPath;
	private String hybrisEnv;
	private String flushBeforeQuery;
	private String defaultTenant;
	private boolean singleTenantMode;
	private String autoInitMode;
	private boolean cacheEnabled;

	public void setJdbcUrl(final String jdbcUrl)
	{
		this.jdbcUrl = jdbcUrl;
	}

	/**
	 * Stores into dataSourceClassName, so the injected property is named className.
	 */
	public void setClassName(final String className)
	{
		this.dataSourceClassName = className;
	}

	public void setUsername(final String username)
	{
		this.username = username;
	}

	public void setPassword(final String password)
	{
		this.password = password;
	}

	public void setJndiName(final String jndiName)
	{
		this.jndiName = jndiName;
	}

	public void setMongoUrl(final String mongoUrl)
	{
		this.mongoUrl = mongoUrl;
	}

	public void setCasssandraUrl(final String casssandraUrl)
	{
		this.casssandraUrl = casssandraUrl;
	}

	public void setCasssandraClusterName(final String casssandraClusterName)
	{
		this.casssandraClusterName = casssandraClusterName;
	}

	public void setCasssandraKeyspaceName(final String casssandraKeyspaceName)
	{
		this.casssandraKeyspaceName = casssandraKeyspaceName;
	}

	public void setNeoPath(final String neoPath)
	{
		this.neoPath = neoPath;
	}

	public void setHybrisEnv(final String hybrisEnv)
	{
		this.hybrisEnv = hybrisEnv;
	}

	public void setFlushBeforeQuery(final String flushBeforeQuery)
	{
		this.flushBeforeQuery = flushBeforeQuery;
	}

	public void setDefaultTenant(final String defaultTenant)
	{
		this.defaultTenant = defaultTenant;
	}

	public void setSingleTenantMode(final boolean singleTenantMode)
	{
		this.singleTenantMode = singleTenantMode;
	}

	public void setAutoInitMode(final String autoInitMode)
	{
		this.autoInitMode = autoInitMode;
	}

	public void setCacheEnabled(final boolean cacheEnabled)
	{
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * Runs the three sections in report order; afterPropertiesSet calls it, and calling it again
	 * repeats the report.
	 */
	public void logSetup()
	{
		logEnvironmentConfiguration();
		logEngineConfiguration();
		logKernelProperties();
	}

	public void logEngineConfiguration()
	{
		// JDBC engine settings
		LOG.info("Jdbc engine configuration");
		// A null setting prints as the text null, since check returns null unchanged.
		LOG.info("  dataSource.jdbcUrl     : " + check(jdbcUrl));
		LOG.info("  dataSource.className : " + check(dataSourceClassName));
		LOG.info("  dataSource.username    : " + check(username));
		// The password itself is never logged.
		LOG.info("  dataSource.password    : " + checkPassword(password));
		LOG.info("  dataSource.jndiName    : " + check(jndiName));

		// Mongo Engine settings
		LOG.info("Mongo Configuration");
		LOG.info("  persistence.engine.mongodb.url : " + check(mongoUrl));

		// Cassandra Engine settings
		LOG.info("Cassandra Configuration");
		LOG.info("  persistence.engine.cassandra.url          : " + check(casssandraUrl));
		LOG.info("  persistence.engine.cassandra.clusterName  : " + check(casssandraClusterName));
		LOG.info("  persistence.engine.cassandra.keyspaceName : " + check(casssandraKeyspaceName));

		// Neo4J Engine settings
		LOG.info("Neo4J Configuration");
		LOG.info("  persistence.engine.neo4j.path : " + check(neoPath));
	}

	public void logKernelProperties()
	{
		LOG.info("Kernel properties:");
		LOG.info("  kernel.flushBeforeQuery: " + check(flushBeforeQuery));
		LOG.info("  kernel.defaultTenant   : " + check(defaultTenant));
		// Booleans are logged directly, and unset ones show false.
		LOG.info("  kernel.singleTenantMode: " + singleTenantMode);
		LOG.info("  kernel.autoInitMode    : " + check(autoInitMode));
		LOG.info("  kernel.cacheEnabled    : " + cacheEnabled);
	}

	public void logEnvironmentConfiguration()
	{
		LOG.info("Environment Configuration");
		LOG.info("  HYBRIS_ENV: " + check(hybrisEnv));
		// A new fetcher is created on each call; each pattern below may match zero or more
		// resources, and each match is logged by its description.
		final ResourceFetcher fetcher = new ClasspathScanningResourceFetcher();

		LOG.info("Default properties:");
		for (final Resource res : fetcher.fetchResources("/default.properties"))
		{
			LOG.info("  " + res.getDescription());
		}

		LOG.info("Local properties:");
		for (final Resource res : fetcher.fetchResources("/local.properties"))
		{
			LOG.info("  " + res.getDescription());
		}

		LOG.info("Local test properties:");
		for (final Resource res : fetcher.fetchResources("/local-test.properties"))
		{
			LOG.info("  " + res.getDescription());
		}

		// The profile file name is built from the environment, so dev gives
		// /dev-profile.properties; a null or empty value skips the section.
		if (hybrisEnv != null && !hybrisEnv.isEmpty())
		{
			LOG.info("Environment properties:");
			for (final Resource res : fetcher.fetchResources("/" + hybrisEnv + "-profile.properties"))
			{
				LOG.info("  " + res.getDescription());
			}
		}
	}

	@Override
	public void afterPropertiesSet()
	{
		// Spring calls this after all setters have run, so the report shows the injected values.
		logSetup();
	}

	/**
	 * Example: ${db.url} gives an empty string, abc stays abc, and null stays null.
	 */
	private String check(final String value)
	{
		if (value == null)
		{
			return value;
		}
		else if (value.startsWith("${"))
		{
			return "";
		}
		else
		{
			return value;
		}
	}

	/**
	 * Null and placeholder values both count as not provided.
	 */
	private String checkPassword(final String value)
	{
		if (value == null)
		{
			return "is not provided";
		}
		else if (value.startsWith("${"))
		{
			return "is not provided";
		}
		else
		{
			return "is provided";
		}
	}

}
