/*
 * Sets up the persistence system and its tenants and loads data into a tenant, handing the work to
 * an InitializationService and an ImportService. Most operations first require the system, and for
 * imports also the tenant, to be initialized, and throw SystemNotInitializedException otherwise.
 * System initialization itself runs only when the systemInitializationEnabled flag is set. Imports
 * run inside the tenant's context from TenantContextService and resolve each URL through the
 * Spring application context, so the four required setters and setApplicationContext must all be
 * called before use.
 */
package com.calvitro.kernel.initapp.facades;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.initapp.api.InitializationFacade;
import com.calvitro.kernel.initapp.exceptions.IllegalOperationException;
import com.calvitro.kernel.initapp.exceptions.SystemNotInitializedException;
import com.calvitro.kernel.initapp.utils.InitialDataZipHandler;
import com.calvitro.kernel.persistence.initialization.InitializationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.annotation.Async;

/**
 * Implementation of InitializationFacade.
 */
public class DefaultInitializationFacade implements InitializationFacade, ApplicationContextAware
{
	private InitializationService initializationService;

	private ImportService importService;

	private TenantContextService tenantContext;

	private boolean systemInitializationEnabled;

	private ApplicationContext applicationContext;

	@Override
	public void initializeSchema(final String tenant)

	{
		// StringUtils.isNotEmpty rejects both null and "", so either value fails here with
		// IllegalArgumentException before any service is touched.
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name have to be provided but was null.");

		// An uninitialized system is set up on the fly, which fails with IllegalOperationException
		// when system initialization is disabled.
		if (!initializationService.isInitialized())
		{
			initializeSystem();
		}

		if (!initializationService.isUpToDate())
		{
			throw new SystemNotInitializedException(
					"System is initialized but not upd to date (domain model or version changed). Please use force flag or "
							+ "initialize system first.");
		}

		// An existing tenant is dropped and then created again, so calling this for a tenant "a"
		// that already exists leaves a freshly created "a".
		if (initializationService.getInitializedTenants().contains(tenant))
		{
			initializationService.removeTenants(Collections.singleton(tenant));
		}
		initializationService.createTenants(Collections.singleton(tenant));
	}

	@Override
	public void initializeSystem()
	{
		// The flag comes from setSystemInitializationEnabled, and when it is false the call is
		// refused with IllegalOperationException, which its mapper answers with 403.
		if (systemInitializationEnabled)
		{
			initializationService.initializeSystem();
		}
		else
		{
			throw new IllegalOperationException(
					"System initialization disabled. Use kernel.initapp.systemInitializationEnabled "
							+ "property to enable it.");
		}

	}

	@Override
	public boolean isUpToDate()
	{
		return initializationService.isUpToDate();
	}

	@Override
	public boolean isBlocked()
	{
		return initializationService.isBlocked();
	}

	@Override
	public void createTenants(final Set<String> tenants)
	{
		checkSystemInitialized();

		// This check comes after the system check, so on an uninitialized system a null set yields
		// SystemNotInitializedException rather than IllegalArgumentException.
		Preconditions.checkArgument(tenants != null, "Tenant list have to be provided but was null.");

		initializationService.createTenants(tenants);
	}

	@Override
	public void removeTenants(final Set<String> tenants)
	{
		checkSystemInitialized();

		Preconditions.checkArgument(tenants != null, "Tenant list have to be provided but was null.");

		initializationService.removeTenants(tenants);
	}

	@Override
	public Set<String> getInitializedTenants()
	{
		checkSystemInitialized();

		return initializationService.getInitializedTenants();
	}

	@Deprecated
	public void initialDataForTenants(final Set<String> tenants)
	{
		// intentionally does nothing
	}

	@Override
	public void importResource(final String tenant, final String url, final boolean incremental, final boolean ignoreErrors)
	{
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name have to be provided but was null.");
		checkSystemInitialized();
		checkTenantInitialized(tenant);
		importResourceInternal(tenant, url, incremental, ignoreErrors);
	}

	@Override
	@Async
	public void importResourceAsync(final String tenant, final String url, final boolean incremental,
			final boolean ignoreErrors)
	{
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name have to be provided but was null.");
		checkSystemInitialized();
		checkTenantInitialized(tenant);
		importResourceInternal(tenant, url, incremental, ignoreErrors);
	}

	@Override
	public void importFile(final String tenant, final InputStream uploadedInputStream, final boolean incremental,
			final boolean ignoreErrors)
	{
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name have to be provided but was null.");
		checkSystemInitialized();
		checkTenantInitialized(tenant);
		// The upload is read as a ZIP, and the handler returns a list of URLs that are imported
		// one after another in list order. An exception stops the loop with earlier imports
		// already done, and try-with-resources still closes the handler.
		try (InitialDataZipHandler zipHandler = new InitialDataZipHandler(new ZipInputStream(uploadedInputStream)))
		{
			final List<String> initialDataUrls = zipHandler.extractInitialData();
			for (final String url : initialDataUrls)
			{
				importResourceInternal(tenant, url, incremental, ignoreErrors);
			}

		}
		// the import's own exceptions pass as those of importResource (a SerializationException answers 415)
		catch (final IOException ex)
		{
			// Failures reading the archive surface as IllegalStateException, carrying the original
			// message and cause.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	private void importResourceInternal(final String tenant, final String url, final boolean incremental,
			final boolean ignoreErrors)
	{
		tenantContext.executeWithTenant(new TenantContextTemplate<Void>(tenant)
		{
			@Override
			public Void execute() throws MalformedURLException
			{
				// getResource resolves the URL by Spring's resource-loading rules, so a prefix
				// such as classpath: selects where the data is read from.
				final Resource resource = applicationContext.getResource(url);
				// Only the suffix picks the loader: "seed/users.json" goes to loadJsonResource,
				// while "seed/users.mcsv" or any other ending goes to loadMcsvResource.
				if (url.endsWith(".json"))
				{
					importService.loadJsonResource(resource, incremental, ignoreErrors);
				}
				else
				{
					importService.loadMcsvResource(resource, incremental, ignoreErrors);
				}
				return null;
			}
		});
	}

	@Override
	public void loadProjectData(final String tenant)
	{
		Preconditions.checkArgument(StringUtils.isNotEmpty(tenant), "Tenant name have to be provided but was null.");
		checkTenantInitialized(tenant);
		tenantContext.executeWithTenant(new TenantContextTemplate<Void>(tenant)
		{
			@Override
			public Void execute() throws MalformedURLException
			{
				importService.loadProjectData();
				return null;
			}
		});
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;

	}

	private void checkSystemInitialized()
	{
		if (!initializationService.isInitialized())
		{
			throw new SystemNotInitializedException("System is not initialized.");
		}
	}

	private void checkTenantInitialized(final String tenant)
	{
		// getInitializedTenants throws first if the system itself is not initialized, so this one
		// call covers both conditions for loadProjectData and the imports.
		if (!getInitializedTenants().contains(tenant))
		{
			throw new SystemNotInitializedException("Tenant <" + tenant + "> is not initialized.");
		}
	}

	@Required
	public void setInitializationService(final InitializationService initializationService)
	{
		this.initializationService = initializationService;
	}

	@Required
	public void setImportService(final ImportService importService)
	{
		this.importService = importService;
	}

	@Required
	public void setTenantContext(final TenantContextService tenantContext)
	{
		this.tenantContext = tenantContext;
	}

	@Required
	public void setSystemInitializationEnabled(final boolean systemInitializationEnabled)
	{
		this.systemInitializationEnabled = systemInitializationEnabled;
	}
}
