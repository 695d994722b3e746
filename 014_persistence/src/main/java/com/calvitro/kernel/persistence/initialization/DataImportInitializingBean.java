/*
 * Runs the configured data imports once Spring has set this bean's properties. Project initial
 * data is loaded first, then each comma-separated mcsv path, then each comma-separated json path,
 * all through the import service. Any configured import first requires the initialization service
 * to report an up-to-date system, or startup fails with IllegalStateException. Each load runs in
 * the configured tenant's context, or in the current context when no tenant id is set. The first
 * failure is logged and rethrown as a SystemException, so no later resource is imported.
 */
package com.calvitro.kernel.persistence.initialization;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.api.exceptions.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class DataImportInitializingBean implements InitializingBean {
	
    private static final Logger LOG = LoggerFactory.getLogger(DataImportInitializingBean.class);
	
	private ImportService importService;
	private InitializationService initializationService;
	private TenantContextService tenantContextService;
	private String tenantId;
	private String mcsvPaths;
	private String jsonPaths;
	private boolean importInitialData;

	@Override
	public void afterPropertiesSet() {		
	    
		// The up-to-date check runs only when some import is configured, so with the flag off and
		// both path lists null the bean does nothing and never queries the initialization service.
		if (importInitialData || mcsvPaths != null || jsonPaths != null) {
			
			if (!initializationService.isUpToDate()) {
				throw new IllegalStateException("Cannot import data: System is not initialized or database schema is not up-to-date. Please initialize first!");
			}
			
			LOG.info("Importing resources: tenantId = " + tenantId + ", importInitialData = " + importInitialData + ", jsonPaths = " + jsonPaths + ", mcsvPaths = " + mcsvPaths);

		}

		if (importInitialData) {
			try {
				importInitialData();
			} catch (Exception e) {
				String msg = "Import of initial data failed. mscvPaths = " + mcsvPaths + ", jsonPaths = " + jsonPaths;
				LOG.error(msg, e);
				throw new SystemException(msg, e);
			}
		}

		if (mcsvPaths != null) {
			// Splits on commas and trims each entry, so "a.mcsv, b.mcsv" imports the two files
			// "a.mcsv" and "b.mcsv" in that order.
			String[] mcsvPathsArray = mcsvPaths.split("[,]");
			for (String mcsvPath : mcsvPathsArray) {
				String resourcePath = mcsvPath.trim();
				try {
					final Resource mcsvResource = getResource(resourcePath);
					importMcsvResource(mcsvResource);
				} catch (Exception e) {
					String msg = "Import of mcsv resource: \"" + resourcePath + "\" failed";
					LOG.error(msg, e);
					throw new SystemException(msg, e);
				}
			}
		}
		if (jsonPaths != null) {
			String[] jsonPathsArray = jsonPaths.split("[,]");
			for (String jsonPath : jsonPathsArray) {
				String resourcePath = jsonPath.trim();
				try {
					final Resource jsonResource = getResource(resourcePath);
					importJsonResource(jsonResource);
				} catch (Exception e) {
					String msg = "Import of json resource: \"" + resourcePath + "\" failed";
					LOG.error(msg, e);
					throw new SystemException(msg, e);
				}
			}			
		}
	}

	/**
	 * Resolves the path against the file system, not the classpath. A path that does not exist
	 * throws IllegalArgumentException, which the caller wraps in a SystemException naming the
	 * path; a null path returns null.
	 */
	private Resource getResource(String path) {
		FileSystemResource resource = null;
		if (path != null) {
			resource = new FileSystemResource(path);
		}
		if (resource != null && !resource.exists()) {
			throw new IllegalArgumentException("invalid import resource " + path + " configured!");
		}
		return resource;
	}

	/**
	 * With a null tenant id the load runs in whatever tenant context is current; otherwise
	 * executeWithTenant runs it inside the configured tenant's context.
	 */
	private void importMcsvResource(final Resource mcsvResource) {
		if (tenantId == null) {
			importService.loadMcsvResource(mcsvResource);
		} else {
			tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenantId) {
				@Override
				public Void execute() {
					importService.loadMcsvResource(mcsvResource);
					return null;
				}
			});
		}
	}

	/**
	 * Follows the same tenant handling as importMcsvResource, for json resources.
	 */
	private void importJsonResource(final Resource jsonResource) {
		if (tenantId == null) {
			importService.loadJsonResource(jsonResource);
		} else {
			tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenantId) {
				@Override
				public Void execute() {
					importService.loadJsonResource(jsonResource);
					return null;
				}
			});
		}
	}

	/**
	 * Loads the project data through the import service, with the same tenant handling as the
	 * resource imports.
	 */
	private void importInitialData() {
		if (tenantId == null) {
			importService.loadProjectData();
		} else {
			tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenantId) {
				@Override
				public Void execute() {
					importService.loadProjectData();
					return null;
				}
			});
		}
	}

	@Required
	public void setImportService(ImportService importService) {
		this.importService = importService;
	}

	@Required
	public void setInitializationService(InitializationService initializationService) {
		this.initializationService = initializationService;
	}

	@Required
	public void setTenantContextService(TenantContextService tenantContextService) {
		this.tenantContextService = tenantContextService;
	}

	/**
	 * Optional; when left null, every import runs in the current tenant context.
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public void setMcsvPaths(String mcsvPaths) {
		this.mcsvPaths = mcsvPaths;
	}

	public void setJsonPaths(String jsonPaths) {
		this.jsonPaths = jsonPaths;
	}

	public void setImportInitialData(boolean importInitialData) {
		this.importInitialData = importInitialData;
	}

}
