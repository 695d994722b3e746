/*
 * Imports property definitions from a MetadataReader into the MetadataService when a local
 * TenantsCreatedEvent arrives, once for each tenant named in the event. Each tenant's import runs
 * inside TenantContextService.executeWithTenant, so the setPropertyDefinition calls happen in that
 * tenant's context. If a transaction manager is set and no transaction synchronization is active,
 * each tenant gets its own REQUIRES_NEW transaction and the definitions are read again for that
 * tenant. Otherwise the definitions are read once and imported either in the ongoing transaction
 * or with no transaction.
 */
package com.calvitro.kernel.services.metadata;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.MetadataService;
import com.calvitro.kernel.api.PropertyDefinition;
import com.calvitro.kernel.api.TenantsCreatedEvent;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean imports metadata used in application data model.
 */
public class StaticMetadataImporter implements ApplicationListener<TenantsCreatedEvent>
{

	protected static final Logger LOG = LoggerFactory.getLogger(StaticMetadataImporter.class);

	private MetadataReader metadataReader;
	private MetadataService metadataService;
	private TenantContextService tenantContextService;
	@Qualifier("transactionManager")
	private PlatformTransactionManager transactionManager;


	/**
	 * Imports metadata for specified tenants.
	 */
	public void importMetadataConfiguration(final Set<String> tenants)
	{
		// A null or empty tenant set returns before the reader is consulted, so nothing is read or
		// written.
		if (CollectionUtils.isEmpty(tenants))
		{
			return;
		}

		// Read once here and shared by every tenant in the loop, unlike the per-tenant
		// transactional path, which reads again for each tenant.
		final Set<PropertyDefinition> definitions = metadataReader.readDefinitions();
		for (final String tenant : tenants)
		{
			tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant) {

				@Override
				public Void execute() {
					importPropertyDefinitionsForTenant(definitions);
					return null;
				}
			});

		}
	}

	/**
	 * Imports metadata for current tenant.
	 */
	protected void importMetadataConfiguration()
	{
		// Expects the caller to have already set the tenant context, and reads the definitions
		// afresh on each call.
		importPropertyDefinitionsForTenant(metadataReader.readDefinitions());
	}

	private void importPropertyDefinitionsForTenant(final Set<PropertyDefinition> definitions)
	{
		for (final PropertyDefinition definition : definitions)
		{
			metadataService.setPropertyDefinition(definition.getParentTypeCode(), definition.getName(), definition.getType(),
					definition.isLocalized());
		}
	}

	@Override
	public void onApplicationEvent(final TenantsCreatedEvent event)
	{
		// Events that are not local are ignored completely.
		if (event.isLocal())
		{
			final Set<String> tenants = event.getTenants();

			if (transactionManager != null)
			{
				// checks if there is already ongoing transaction
				if (!TransactionSynchronizationManager.isSynchronizationActive())
				{
					// Each tenant commits in its own new transaction, so if a later tenant fails,
					// the imports of earlier tenants are already committed and the loop stops at
					// the failing tenant.
					final TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
					transactionTemplate.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
					for (final String tenant : tenants)
					{
						tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant) {

							@Override
							public Void execute() {
								transactionTemplate.execute(new TransactionCallbackWithoutResult()
								{
									@Override
									protected void doInTransactionWithoutResult(final TransactionStatus transactionStatus)
									{
										importMetadataConfiguration();
									}
								});

								return null;
							}
						});
					}
				}
				else
				{
					LOG.warn("Current transaction active. Importing metadata in current transaction.");
					//importing metadata in current transaction
					importMetadataConfiguration(tenants);
				}

			}
			else
			{
				LOG.warn("TransactionManager is not available executing import metadata without transaction.");
				//importing metadata without transaction
				importMetadataConfiguration(tenants);
			}

		}
	}

	@Required
	public void setMetadataReader(final MetadataReader metadataReader)
	{
		this.metadataReader = metadataReader;
	}

	@Required
	public void setMetadataService(final MetadataService metadataService)
	{
		this.metadataService = metadataService;
	}

	@Required
	public void setTenantContextService(final TenantContextService tenantContextService)
	{
		this.tenantContextService = tenantContextService;
	}

	public void setTransactionManager(final PlatformTransactionManager transactionManager)
	{
		this.transactionManager = transactionManager;
	}

}
