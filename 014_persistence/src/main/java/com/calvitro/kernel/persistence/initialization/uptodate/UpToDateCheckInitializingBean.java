package com.calvitro.kernel.persistence.initialization.uptodate;

import com.calvitro.kernel.persistence.initialization.AppVersionProvider;
import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.initialization.InitializationService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * initializes the system:<br>
 * <ul>
 * <li>create-drop - drops and creates  </li>
 * <li>create - initializes not initialized system or checks </li>
 * <li>update - updates system or initializes not initialized system </li>
 * <li>ignore - skips initialization, only announces an up-to-date system </li>
 * </ul>
 * <p>
 * {@link UpToDateCheckInitializingBean#afterPropertiesSet()} is called. on initialization.
 */
public class UpToDateCheckInitializingBean implements InitializingBean {
    private static final Logger LOG = LoggerFactory.getLogger(UpToDateCheckInitializingBean.class);

    private InitializationService initializationService;
    private String autoInitMode;
    private EventService eventService;
    private AppVersionProvider appVersionProvider;
    private String defaultTenant;
    private boolean ignoreTenant;

    /**
     * Called after property set.
     * <p>
     * Here {@link UpToDateCheckInitializingBean#parseProperty}will extract option and action performed according to that.
     */
    @Override
    public void afterPropertiesSet() {
        // Normalizes the raw setting. A null or blank value becomes "ignore", so the switch never
        // receives null.
        this.autoInitMode = parseProperty(autoInitMode);

        if (!"ignore".equals(autoInitMode)) {
            LOG.warn(" ### Property kernel.autoInitMode=" + autoInitMode);
            LOG.warn(" ###  consider changing it to 'ignore' and using init-app");
        }

        // Any value not listed falls through to the ignore branch.
        switch (autoInitMode) {
            // Reinitializes whatever the current state is, then fails startup if the result is not
            // initialized and up to date.
            case "create-drop":
                LOG.error("########################################################");
                LOG.error("## Performing drop and create during startup.         ##");
                LOG.error("## All data will be lost. DO NOT USE IT IN PRODUCTION ##");
                LOG.error("########################################################");
                initialize();
                checkInitialized();
                break;
            case "create":
                if (!initializationService.isInitialized()) {
                    LOG.info("System is not initialized : Initializing");
                    initialize();
                    checkInitialized();
                } else {
                    LOG.info("Performing upToDateCheck during startup");
                    checkInitialized();
                    // Reached only if checkInitialized did not throw. A freshly initialized system
                    // in this mode, and the update mode, publish no KernelUpToDateEvent from here.
                    eventService.publishEvent(new KernelUpToDateEvent(this, appVersionProvider.getCurrentVersion()), true);
                }
                break;
            case "update":
                if (initializationService.isInitialized()) {
                    LOG.warn("Performing update during startup. Use this function carefully.");
                    initializationService.update();
                } else {
                    LOG.info("System is not initialized : Initializing");
                    initialize();
                }
                checkInitialized();
                break;
            case "ignore":
            default:
                LOG.info("Skipping update during startup - Please use init-app to check system status.");
                // Ignore mode never fails startup. When the system is not up to date, no
                // KernelUpToDateEvent is published from here.
                if (initializationService.isUpToDate()) {
                    eventService.publishEvent(new KernelUpToDateEvent(this, appVersionProvider.getCurrentVersion()), true);
                }
                break;

        }
    }

    /**
     * Parses property so comments and excess case won't affect operations.
     */
    public String parseProperty(final String property) {
        // The value is cut at '#' first, then at '/'. For example, " Update # note" becomes
        // "update", "create/x" becomes "create", and "#x" becomes blank, then "ignore".
        String ret = property;

        if (StringUtils.isBlank(ret)) ret = "ignore";
        if (ret.contains("#")) ret = ret.substring(0, ret.indexOf('#'));
        if (ret.contains("/")) ret = ret.substring(0, ret.indexOf('/'));
        if (StringUtils.isBlank(ret)) ret = "ignore";

        return ret.trim().toLowerCase();
    }

    /**
     * Skipped entirely when ignoreTenant is set, so those modes cannot fail at this point.
     */
    private void checkInitialized() {
        if (!ignoreTenant) {
            if (!initializationService.isInitialized() || !initializationService.isUpToDate()) {
                throw new IllegalStateException("System is not initialized or database schema is not up-to-date. Consider changing kernel.autoInitMode to 'ignore' and using init-app.");
            }
        }
    }

    /**
     * Called when initialization process starts.
     */
    public void initialize() {
        // With ignoreTenant, only initializeSystem runs: no verification and no default tenant.
        initializationService.initializeSystem();
        if (!ignoreTenant) {
            if (!initializationService.isInitialized()) {
                throw new SystemException("Unable to initialize system");
            }
            // Runs only after initialization is confirmed, so a failed init never creates the
            // tenant.
            initializationService.createTenantIfNotExist(defaultTenant);
        }
    }

    /**
     * Sets the initialization service.
     */
    public void setInitializationService(final InitializationService initializationService) {
        this.initializationService = initializationService;
    }

    /**
     * Sets the auto initialize mode.
     */
    public void setAutoInitMode(final String autoInitMode) {
        this.autoInitMode = autoInitMode;
    }

    /**
     * Sets the event service.
     *
     * @param eventService the service to set
     */
    @Required
    public void setEventService(final EventService eventService) {
        this.eventService = eventService;
    }

    /**
     * Sets the application version provider.
     *
     * @param appVersionProvider the provider to set
     */
    @Required
    public void setAppVersionProvider(final AppVersionProvider appVersionProvider) {
        this.appVersionProvider = appVersionProvider;
    }

    /**
     * Sets the default tenant name.
     *
     * @param defaultTenant the name to set
     */
    @Required
    public void setDefaultTenant(final String defaultTenant) {
        this.defaultTenant = defaultTenant;
    }

    /**
     * Sets the flag to ignore tenants init.
     *
     * @param ignoreTenant the flag to set
     */
    @Required
    public void setIgnoreTenant(final boolean ignoreTenant) {
        this.ignoreTenant = ignoreTenant;
    }

}
