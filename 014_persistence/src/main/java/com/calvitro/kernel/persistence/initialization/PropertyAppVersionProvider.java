package com.calvitro.kernel.persistence.initialization;

import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.api.exceptions.SystemException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;

/**
 * Version is read from the pom.properties packaged in the WAR. The configured group, artifact and
 * version are the fallback.
 */
public class PropertyAppVersionProvider implements AppVersionProvider, InitializingBean, ServletContextAware {

	private static final Logger LOG = LoggerFactory.getLogger(PropertyAppVersionProvider.class);
	private String groupId;
	private String artifactId;
	private boolean initAppMode;
	private String version;
	private AppVersion currentVersion;
	private ServletContext servletContext;

	@Override
	public AppVersion getCurrentVersion()
	{
		// Null until afterPropertiesSet has run.
		return currentVersion;
	}

	@Override
	public void afterPropertiesSet() throws Exception 
	{
		final AppVersion warVersion = getWarVersion();
		// In init mode only the version number is taken from the WAR, while group and artifact id
		// always come from configuration. Otherwise a WAR version replaces all three configured
		// values.
		if (initAppMode) 
		{
			currentVersion = new AppVersion(groupId, artifactId, warVersion == null ? version : warVersion.getVersion());
		} 
		else 
		{
			currentVersion = warVersion != null ? warVersion : new AppVersion(groupId, artifactId, version);
		}
		LOG.info("Application version: " + currentVersion.getAppVersionId());
	}

	/**
	 * Sets the App group id
	 * @param groupId
	 *            The group id string, e.g. 'com.calvitro'
	 */
	public void setGroupId(final String groupId) 
	{
		this.groupId = groupId;
	}

	/**
	 * Sets the App artifact id
	 * @param artifactId
	 *            The artifact id string, e.g. 'my.application'
	 */
	public void setArtifactId(final String artifactId) 
	{
		this.artifactId = artifactId;
	}

	/**
	 * Sets the App version
	 * @param version
	 *            The version string, e.g. '1.0.0-SNAPSHOT'
	 */
	public void setVersion(final String version)
	{
		this.version = version;
	}

	/**
	 * App initialization mode indicator. 
	 * If mode is 'true' the configured group and artifact id are used together with the war version,
	 * or with the 'version' property if no war version is available. 
	 * @param initAppMode
	 *            init mode flag
	 */
	public void setInitAppMode(final boolean initAppMode)
	{
		this.initAppMode = initAppMode;
	}
	
	/**
	 * Searches for a pom.properties file and transforms it into a {@link AppVersion} object.
	 * @return {@link AppVersion} based on the properties in pom.properties
	 */
	private AppVersion getWarVersion() 
	{
		// Outside a servlet container the configured values are used.
		if (servletContext == null) 
		{
			return null;
		}
		// The first match of a depth-first search is used. With several pom.properties files the
		// result depends on the order getResourcePaths returns.
		final String pomPath = findPomProperties("/META-INF/maven/");
		if (pomPath == null) 
		{
			LOG.warn("/META-INF/maven/{groupId}/{version}/pom.properties not found. This should not happen on production");
			return null;
		}
		final Properties prop = new Properties();
		try (final InputStream in = servletContext.getResourceAsStream(pomPath))
		{
			prop.load(in);
			return new AppVersion(prop.getProperty("groupId"), prop.getProperty("artifactId"), prop.getProperty("version"));
		} 
		catch (final IOException e) 
		{
			LOG.error(e.getMessage());
			throw new SystemException(e.getMessage(), e);
		}
	}
	
	/**
	 * Recursively search the given root folder for a 'pom.properties' file.
	 * @return A path to a properties file inside a WAR file. E.g./META-INF/maven/test/my.product/pom.properties
	 */
	private String findPomProperties(final String root)
	{
		// Matched by path suffix, ignoring case. Directory paths from getResourcePaths end with
		// "/", so the search descends into them.
		if (root.toLowerCase().endsWith("pom.properties")) 
		{
			return root;
		}
		// Null for paths that are not directories, which ends the search on that branch.
		final Set<String> paths = servletContext.getResourcePaths(root);
		if (paths != null) 
		{
			for (final String path : paths) 
			{
				final String pomPath = findPomProperties(path);
				if (pomPath != null) 
				{
					return pomPath;
				}
			}
		}
		return null;
	}
	
	
	@Override
	public void setServletContext(final ServletContext servletContext) 
	{
		this.servletContext = servletContext;
	}
}
