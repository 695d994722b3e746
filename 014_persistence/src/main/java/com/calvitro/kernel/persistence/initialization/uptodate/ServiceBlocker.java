/*
 * Gates service calls routed through an AspectJ around-advice. intercept rejects a call with
 * ServiceBlockedException while the global block flag is set, or when the current tenant is not in
 * the cached set of initialized tenants. The flag starts set and is cleared by a kernel up-to-date
 * or initialized event. A block event for the same group and artifact but a different version sets
 * the flag again. Tenant-created and tenant-removing events add tenants to or drop them from the
 * shared map, and a cache miss triggers a reload from the initialization service before a call is
 * refused.
 */
package com.calvitro.kernel.persistence.initialization.uptodate;

import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.persistence.initialization.AppVersionProvider;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.KernelBlockEvent;
import com.calvitro.kernel.api.KernelInitializedEvent;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.api.TenantsCreatedEvent;
import com.calvitro.kernel.api.TenantsRemovingEvent;
import com.calvitro.kernel.api.exceptions.ServiceBlockedException;
import com.calvitro.kernel.persistence.initialization.InitializationService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * The service blocker.
 * <p>
 * Note. At the point of &lt;tenant&gt; removing the <code>ServiceBlocker</code> is no more aware of a tenant being
 * removed.
 * <p>
 * if {@link #isBlocked()} than {@link #intercept(ProceedingJoinPoint)} throws {@link ServiceBlockedException}.
 */
public class ServiceBlocker implements ApplicationListener<ApplicationEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceBlocker.class);

    /**
     * Starts true, so every call is refused until an up-to-date or initialized event arrives.
     */
    private volatile boolean block = true;
    /**
     * Text used in the blocked-call message; it becomes null on unlock and the block event's text
     * on relock.
     */
    private volatile String initReason = "System is not initialized or not up to date";
    /**
     * Used as a concurrent set, with the tenant name as both key and value.
     */
    private final Map<String, String> initializedTenants = new ConcurrentHashMap<>();

    private AppVersionProvider appVersionProvider;
    private InitializationService initService;
    private TenantContextService tenantContext;

    /**
     * Adds every tenant the initialization service reports as initialized and never removes
     * entries, so a removed tenant returns if the service still reports it.
     */
    private void init() {
        final Set<String> tenants = initService.getInitializedTenants();
        for (final String tenant : tenants) {
            initializedTenants.put(tenant, tenant);
        }
    }

    /**
     * The global block is checked before the tenant check, and only when both pass does the target
     * run via proceed, with its result or exception passed straight back.
     */
    public Object intercept(final ProceedingJoinPoint call) throws Throwable {
        if (block) {
            String signatureName = call.getSignature().getDeclaringTypeName() + "." + call.getSignature().getName();
            String message = "Service call blocked: " + signatureName +
                    "; Reason " + initReason +
                    ". Target object " + call.getTarget().getClass();

            LOG.error(message);
            throw new ServiceBlockedException(message);
        }
        if (!isTenantInitialized()) {
            final Signature signature = call.getSignature();
            final String message = "Service call blocked: " + signature.getDeclaringTypeName() + "." + signature.getName() + "; Tenant is not initialized " + tenantContext.getCurrentTenant();
            // The exception is built before logging so that trace level can log its stack trace;
            // at other levels only the message is logged.
            final ServiceBlockedException exception = new ServiceBlockedException(message);
            if (LOG.isTraceEnabled()) {
                LOG.error(message, exception);
            } else {
                LOG.error(message);
            }
            throw exception;
        }
        return call.proceed();
    }

    /**
     * Returns true without a lookup when no tenant is set or single-tenant mode is on. Otherwise a
     * cache miss causes one reload via init and a second lookup, so a tenant the service reports
     * but that is not yet cached passes on first use.
     */
    private boolean isTenantInitialized() {
        if (tenantContext.isCurrentTenantSet() && !tenantContext.isSingleTenantMode() && !initializedTenants.containsKey(tenantContext.getCurrentTenant())) {
            init();
            if (!initializedTenants.containsKey(tenantContext.getCurrentTenant())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the block.
     *
     * @return the block
     */
    public boolean isBlocked() {
        // Also checks tenant state, so this query may trigger a reload through
        // isTenantInitialized.
        return block || !isTenantInitialized();
    }


    private void setBlock(final boolean block, final String reason) {
        this.block = block;
        this.initReason = reason;
    }

    @Override
    public void onApplicationEvent(final ApplicationEvent event) {
        // The tenant set is reloaded before the flag is cleared, so calls let through already find
        // the initialized tenants.
        if (event instanceof KernelUpToDateEvent || event instanceof KernelInitializedEvent) {
            LOG.info("System unlocked on event: " + event.getClass().getSimpleName());
            init();
            setBlock(false, null);
        } else if (event instanceof KernelBlockEvent) {
            // Only a block event for this application's group and artifact with a differing
            // version locks. For example, with current version 1.2, an event for 1.3 locks and an
            // event for 1.2 is ignored.
            if (isTheSameAppButDifferentVersion(appVersionProvider.getCurrentVersion(), (KernelBlockEvent) event)) {
                LOG.info("System locked on event: " + event.toString());
                setBlock(true, event.toString());
            }
        } else if (event instanceof TenantsRemovingEvent) {
            LOG.info("Tenant locked on event: " + event.toString());
            final Set<String> tenants = ((TenantsRemovingEvent) event).getTenants();
            for (final String tenant : tenants) {
                initializedTenants.remove(tenant);
            }

        } else if (event instanceof TenantsCreatedEvent) {
            LOG.info("Tenant unlocked on event: " + event.toString());
            final Set<String> tenants = ((TenantsCreatedEvent) event).getTenants();
            for (final String tenant : tenants) {
                initializedTenants.put(tenant, tenant);
            }
        }
    }

    private boolean isTheSameAppButDifferentVersion(final AppVersion appVersion, final KernelBlockEvent event) {
        // Calls equals on the current version's fields, so each field must be non-null.
        return appVersion.getGroupId().equals(event.getGroupId())
                && appVersion.getArtifactId().equals(event.getArtifactId())
                && !appVersion.getVersion().equals(event.getVersion());
    }

    @Required
    public void setAppVersionProvider(final AppVersionProvider appVersionProvider) {
        this.appVersionProvider = appVersionProvider;
    }

    @Required
    public void setInitService(final InitializationService initService) {
        this.initService = initService;
    }

    @Required
    public void setTenantContext(final TenantContextService tenantContext) {
        this.tenantContext = tenantContext;
    }

}
