/*
 * Drives the lifecycle of the persistence layer: wiping and initializing every engine, creating
 * and removing tenants, checking stored schema versions against the type system on the class path,
 * and applying schema changes or version updates. Most public operations first ask the schema
 * version service for a map of engine to current VersionInfo, built from the type system reader's
 * extensions and the persistence configuration, and then work through that map one engine at a
 * time. Per-tenant flags (initialized, essential data loaded, project data loaded) are stored as
 * tenant properties in the engine that holds YTenantProperty. These flags enforce call order: a
 * tenant's essential data must be loaded before its project data. Lifecycle events are published
 * through the event service after each stage, and collaborators are injected by setters, with
 * Spring checking those marked @Required.
 */
package com.calvitro.kernel.persistence.initialization.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.persistence.initialization.AppVersionProvider;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.api.KernelInitializedEvent;
import com.calvitro.kernel.api.KernelUpToDateEvent;
import com.calvitro.kernel.api.SchemaChangedEvent;
import com.calvitro.kernel.api.TenantsCreatedEvent;
import com.calvitro.kernel.api.TenantsRemovingEvent;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.Initializable;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.VersionInfo;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.impl.TenantPropertyHandler;
import com.calvitro.kernel.persistence.initialization.InitializationService;
import com.calvitro.kernel.persistence.initialization.SchemaVersionService;
import com.calvitro.kernel.persistence.initialization.uptodate.ServiceBlocker;
import com.calvitro.kernel.regioncache.CacheController;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.utils.DomainExtension;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.transaction.annotation.Transactional;

public class DefaultInitializationService implements InitializationService {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultInitializationService.class);
    /**
     * Tenant property keys; a flag counts as set only when its stored value equals the string
     * "true", so a missing property or any other value means not set.
     */
    private static final String ESSENTIAL_DATA_LOADED = "essentialDataLoaded";
    private static final String PROJECT_DATA_LOADED = "projectDataLoaded";
    private static final String INITIALIZED = "initialized";
    /**
     * Case-sensitive filename suffixes that loadResources uses to choose between the mcsv and the
     * json import.
     */
    private static final String MCSV_FILE_EXTENSION = ".mcsv";
    private static final String JSON_FILE_EXTENSION = ".json";
    // Type codes created once with the system rather than per tenant
    private static final Set<String> GLOBAL_TYPE_CODES = Sets.newHashSet("YDomainDefinition", "YTypeCode", "YTenant");
    /**
     * Maps type codes to engines; it supplies the list of configured engines and the engine that
     * stores tenant properties.
     */
    private PersistenceConfiguration persistenceConfiguration;
    private SchemaVersionService schemaVersionService;
    private ClassPathTypeSystemReader typeSystemReader;
    private TypeSystem typeSystem;
    private CacheController cacheController;
    /**
     * Together with clearCacheAfterDeletingTenant and a non-null cacheController, decides whether
     * removeTenants clears the cache; it defaults to enabled.
     */
    private boolean cacheEnabled = true;
    private ImportService importService;
    private TenantContextService tenantContextService;
    private boolean clearCacheAfterDeletingTenant;
    private EventService eventService;
    private AppVersionProvider appVersionProvider;
    private TenantPropertyHandler tenantPropertyHandler;
    /**
     * initializeSystem iterates this collection, so it must be set before that call; every entry
     * is asked to clean all managed type codes.
     */
    private Collection<Initializable> initializables;
    /**
     * The three validation flags default to false, so feature checks against engines are skipped
     * unless they are switched on.
     */
    private boolean validateUniqueSupported;
    private boolean validatePrimaryKeySupported;
    private boolean validateGeoSupported;
    /**
     * Optional regular expression that every new tenant name must fully match; null or empty turns
     * the check off.
     */
    private String tenantNameRegexPattern;
    /**
     * Optional; when null, isBlocked reports false.
     */
    private ServiceBlocker serviceBlocker;

    @Required
    public void setImportService(ImportService importService) {
        this.importService = importService;
    }

    @Required
    public void setTenantContextService(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    public void setInitializables(Collection<Initializable> initializables) {
        this.initializables = initializables;
    }

    @Override
    @Transactional
    public void initializeSystem() {
        LOG.warn("#############################");
        LOG.warn("##   Initializing System   ##");
        LOG.warn("#############################");
        // The current version info is computed before anything is cleaned; each entry is later
        // stored as that engine's schema version once the engine has been initialized.
        Map<PersistenceEngine, VersionInfo> versionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        long startTime = System.currentTimeMillis();
        LOG.info("Cleaning all persistence engines");
        // Each Initializable receives every managed type code in the type system, not only the
        // codes mapped to one engine.
        for (Initializable initializable : initializables) {
            initializable.cleanSystem(typeSystem.getManagedObjectTypeCodes());
        }
        LOG.info("All persistence engines cleaned in {}",
                DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - startTime));
        // System initialization creates only the default tenant; further tenants go through
        // createTenants.
        Set<String> tenants = Collections.singleton(getDefaultTenant());
        // A failing engine throws and stops the loop, so engines later in the map are not
        // initialized and no events are published.
        for (Map.Entry<PersistenceEngine, VersionInfo> entry : versionInfoMap.entrySet()) {
            initializeSystemForEngine(entry.getKey(), entry.getValue(), tenants);
        }
        // The initialized flag is written only after every engine has succeeded.
        setTenantsInitialized(tenants);
        // KernelInitializedEvent goes out before the essential data import, while the up-to-date
        // and tenants-created events follow it.
        eventService.publishEvent(new KernelInitializedEvent(this));
        loadEssentialData(getDefaultTenant());
        eventService.publishEvent(new KernelUpToDateEvent(this, appVersionProvider.getCurrentVersion()), true);
        eventService.publishEvent(new TenantsCreatedEvent(this, Collections.singleton(getDefaultTenant())), true);
    }

    /**
     * In single-tenant mode the current tenant is used; otherwise the fixed name "yMetaData"
     * stands in as the default tenant.
     */
    private String getDefaultTenant() {
        return tenantContextService.isSingleTenantMode() ? tenantContextService.getCurrentTenant() : "yMetaData";
    }

    /**
     * The feature validations run outside the try block, so their IllegalArgumentException reaches
     * the caller unwrapped, while any failure during engine setup is wrapped in SystemException.
     * The order is: create system-level structures, create tenant structures for the same codes
     * (global codes included), record the tenants, and then store the schema version.
     */
    private void initializeSystemForEngine(PersistenceEngine engine, VersionInfo currentVersionInfo, Set<String> tenants) {
        Set<String> typeCodes = getTypeCodesToInitSystem(engine);
        validateUniqueSupported(engine, typeCodes);
        validatePrimaryKeySupported(engine, typeCodes);
        validateGeoSupported(engine, typeCodes);
        try {
            long start = System.currentTimeMillis();
            LOG.info("Initializing persistence engine : " + engine.getClass().getName());
            engine.initializeSystem(typeCodes);
            engine.initializeTenants(tenants, typeCodes);
            updateTenantInformation(engine, tenants);
            schemaVersionService.addSchemaVersion(engine, currentVersionInfo);
            LOG.info("{} initialized system in {}", engine.getClass().getSimpleName(), DurationFormatUtils
                    .formatDurationHMS(System.currentTimeMillis() - start));
        }
        catch (Exception e) {
            LOG.error("Error during persistence engine initialization.", e);
            throw new SystemException("Cannot initialize engine " + engine.getClass().getSimpleName(), e);
        }
    }

    @Override
    @Transactional
    public void createTenants(Set<String> tenants) {
        // isInitialized needs stored version info for every engine in the current version map.
        if (!isInitialized()) {
            throw new IllegalStateException("System is not initialized. Please initialize system first.");
        }
        LOG.info("Creating tenant(s): {}", tenants);
        // Names are checked before the overlap check, so a badly named tenant is rejected even if
        // it already exists.
        validateTenantNames(tenants);
        // Any overlap rejects the whole request: creating {a, b} when a already exists fails
        // without creating b.
        if (!Collections.disjoint(getInitializedTenants(), tenants)) {
            throw new IllegalStateException("Tenant already initialized.");
        }
        // Every configured engine is used here, not only the engines in the current version map
        // used by initializeSystem.
        for (PersistenceEngine engine : persistenceConfiguration.getConfiguredEngines()) {
            long start = System.currentTimeMillis();
            // Tenant-level codes exclude the global types, which exist once for the system.
            Set<String> typeCodes = getTypeCodesToInitTenant(engine);
            engine.initializeTenants(tenants, typeCodes);
            updateTenantInformation(engine, tenants);
            LOG.info("{} initialized tenants in {} ", engine.getClass().getSimpleName(), DurationFormatUtils
                    .formatDurationHMS(System.currentTimeMillis() - start));
        }
        // Flags are written and the created event is published before data loading, so a failed
        // essential data import for one tenant leaves that tenant and the following ones without
        // essential data while still marked initialized.
        setTenantsInitialized(tenants);
        eventService.publishEvent(new TenantsCreatedEvent(this, tenants), true);
        for (String tenant : tenants) {
            loadEssentialData(tenant);
        }
        LOG.info("Tenant(s) created successfully: {}", tenants);
    }

    /**
     * Whether the tenant exists depends on getInitializedTenants, which only looks at the current
     * tenant's property when a tenant context is set.
     */
    @Override
    public void createTenantIfNotExist(String tenant) {
        if (!getInitializedTenants().contains(tenant)) {
            createTenants(Collections.singleton(tenant));
        }
    }

    /**
     * Example: an engine mapped to {Product, YTenant} yields {Product, YTenant, YDomainDefinition,
     * YTypeCode}; global codes are added even if they are configured on a different engine.
     */
    private Set<String> getTypeCodesToInitSystem(PersistenceEngine engine) {
        Set<String> codes = new HashSet<>(persistenceConfiguration.getTypeCodesForEngine(engine));
        codes.addAll(GLOBAL_TYPE_CODES);
        return codes;
    }

    /**
     * Example: an engine mapped to {Product, YTenant} yields {Product}.
     */
    private Set<String> getTypeCodesToInitTenant(PersistenceEngine engine) {
        Set<String> codes = new HashSet<>(persistenceConfiguration.getTypeCodesForEngine(engine));
        codes.removeAll(GLOBAL_TYPE_CODES);
        return codes;
    }

    private void updateTenantInformation(PersistenceEngine engine, Set<String> tenants) {
        schemaVersionService.updateInitializedTenants(tenants, engine);
    }

    /**
     * Uses the same tenant-level code set as createTenants, so the structures dropped match those
     * created for tenants, and then drops the tenants from the engine's schema version records.
     */
    private void removeTenants(PersistenceEngine engine, Set<String> tenants) {
        engine.removeTenants(tenants, getTypeCodesToInitTenant(engine));
        schemaVersionService.removeTenants(tenants, engine);
    }

    /**
     * The flag is written only after the import returns normally, so a failed import can be
     * retried; a second call after success throws IllegalStateException.
     */
    @Override
    public void loadEssentialData(String tenant) {
        if (Boolean.TRUE.toString().equals(getTenantProperty(tenant, ESSENTIAL_DATA_LOADED))) {
            throw new IllegalStateException("Essential data already loaded");
        }
        // The import runs with the given tenant as the current tenant, so data goes into that
        // tenant and not the caller's.
        tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant) {
            @Override
            public Void execute() {
                importService.loadEssentialData();
                return null;
            }
        });
        setTenantProperty(tenant, ESSENTIAL_DATA_LOADED, Boolean.TRUE.toString());
    }

    @Override
    public void loadProjectData(String tenant) {
        // Two guards run first: project data may be loaded only once, and only after essential
        // data has been flagged for the same tenant.
        if (Boolean.TRUE.toString().equals(getTenantProperty(tenant, PROJECT_DATA_LOADED))) {
            throw new IllegalStateException("Project data already loaded");
        }
        if (!Boolean.TRUE.toString().equals(getTenantProperty(tenant, ESSENTIAL_DATA_LOADED))) {
            throw new IllegalStateException("Can't load project data without essential data. Invoke loadEssentialData before");
        }
        tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant) {
            @Override
            public Void execute() {
                importService.loadProjectData();
                return null;
            }
        });
        setTenantProperty(tenant, PROJECT_DATA_LOADED, Boolean.TRUE.toString());
    }

    @Override
    public void loadData(final List<Resource> resources, final String tenant) {
        tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(tenant) {
            @Override
            public Void execute() {
                loadResources(resources);
                return null;
            }
        });
    }

    /**
     * Resources are imported in list order; a resource with no filename throws
     * IllegalArgumentException and stops the remaining ones. Suffix matching is case-sensitive, so
     * "data.MCSV" is logged as unsupported and skipped.
     */
    private void loadResources(List<Resource> resources) {
        for (Resource resource : resources) {
            Preconditions.checkArgument(resource.getFilename() != null, "Resource have to represent json or mcsv file");
            if (resource.getFilename().endsWith(MCSV_FILE_EXTENSION)) {
                importService.loadMcsvResource(resource);
            }
            else if (resource.getFilename().endsWith(JSON_FILE_EXTENSION)) {
                importService.loadJsonResource(resource);
            }
            else {
                LOG.warn("Unsupported file format for classpath resource: " + resource);
            }
        }
    }

    @Override
    @Transactional
    public boolean isUpToDate() {
        Map<PersistenceEngine, VersionInfo> versionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        if (versionInfoMap.isEmpty()) {
            return true;
        }
        boolean upToDate = true;
        // An engine is up to date if any one of its saved versions matches the current one; null
        // saved info counts as out of date. The loop continues after a stale engine, so each stale
        // engine gets its own warning and configuration dump.
        for (Map.Entry<PersistenceEngine, VersionInfo> entry : versionInfoMap.entrySet()) {
            PersistenceEngine engine = entry.getKey();
            long start = System.currentTimeMillis();
            Collection<VersionInfo> savedVersionInfo = schemaVersionService.readSchemaVersionInfo(engine);
            boolean engineUpToDate = false;
            if (savedVersionInfo != null) {
                for (VersionInfo versionInfo : savedVersionInfo) {
                    if (schemaVersionService.isUpToDate(entry.getValue(), versionInfo)) {
                        engineUpToDate = true;
                        break;
                    }
                }
            }
            if (!engineUpToDate) {
                upToDate = false;
                LOG.warn("Engine " + engine.getClass().getSimpleName() + " is not up to date.");
                printCurrentSystemConfigurationInfo(versionInfoMap);
            }
            LOG.info(engine.getClass().getSimpleName() + " version checked in: "
                    + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - start));
        }
        return upToDate;
    }

    @Override
    public boolean isBlocked() {
        return serviceBlocker != null && serviceBlocker.isBlocked();
    }

    /**
     * Two modes: with a tenant context set, the result holds at most the current tenant, decided
     * by its initialized property; without one, it is the union of tenants recorded by every
     * configured engine.
     */
    @Override
    public Set<String> getInitializedTenants() {
        Set<String> result = new HashSet<>();
        if (tenantContextService.isCurrentTenantSet()) {
            String initialized = getTenantProperty(tenantContextService.getCurrentTenant(), INITIALIZED);
            if (Boolean.TRUE.toString().equals(initialized)) {
                result.add(tenantContextService.getCurrentTenant());
            }
        }
        else {
            for (PersistenceEngine engine : persistenceConfiguration.getConfiguredEngines()) {
                result.addAll(schemaVersionService.getInitializedTenants(engine));
            }
        }
        return result;
    }

    private void setTenantsInitialized(Set<String> tenants) {
        for (String tenant : tenants) {
            setTenantProperty(tenant, INITIALIZED, Boolean.TRUE.toString());
        }
    }

    /**
     * The report is built only when info logging is on; domain resource descriptions go into a
     * set, so each appears once even if several extensions share it.
     */
    private void printCurrentSystemConfigurationInfo(Map<PersistenceEngine, VersionInfo> versionInfoMap) {
        if (LOG.isInfoEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n");
            Set<String> domainXmlFilesURLs = new HashSet<>();
            for (DomainExtension extension : typeSystemReader.getExtensions()) {
                for (Resource resource : extension.getDomainResources()) {
                    domainXmlFilesURLs.add(resource.getDescription());
                }
            }
            builder.append("\n").append("*-domain.xml files used for up-to-date check:");
            for (String domainXmlFilesURL : domainXmlFilesURLs) {
                builder.append("  ").append(domainXmlFilesURL).append("\n");
            }
            builder.append("\n");
            for (Map.Entry<PersistenceEngine, VersionInfo> mappingEntry : versionInfoMap.entrySet()) {
                PersistenceEngine engine = mappingEntry.getKey();
                builder.append("Type codes mapped to engine: ").append(engine).append("\n");
                for (String typeCode : persistenceConfiguration.getTypeCodesForEngine(engine)) {
                    builder.append("  ").append(typeCode).append(",");
                }
                // Removes the comma after the last type code of the engine.
                builder.deleteCharAt(builder.length() - 1);
                builder.append("\n");
            }
            LOG.info("Configuration details: " + builder);
        }
    }

    /**
     * Every engine must be available; an unavailable one throws IllegalStateException, leaving
     * engines earlier in the iteration already updated. Feature validation runs before each
     * engine's schema changes, which are applied for all tenants recorded for that engine.
     */
    @Override
    public void update() {
        Map<PersistenceEngine, VersionInfo> versionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        for (Map.Entry<PersistenceEngine, VersionInfo> entry : versionInfoMap.entrySet()) {
            PersistenceEngine engine = entry.getKey();
            Preconditions.checkState(engine.isAvailable());
            long start = System.currentTimeMillis();
            validateUniqueSupported(engine, entry.getValue().getTypeCodes());
            validatePrimaryKeySupported(engine, entry.getValue().getTypeCodes());
            validateGeoSupported(engine, entry.getValue().getTypeCodes());
            engine.applyRequiredSchemaChanges(entry.getValue().getTypeCodes(),
                    schemaVersionService.getInitializedTenants(engine));
            // The current version is written with overwriteSchemaVersion, whereas system
            // initialization uses addSchemaVersion.
            schemaVersionService.overwriteSchemaVersion(engine, entry.getValue());
            LOG.info(engine.getClass().getSimpleName() + " schema and version updated in: "
                    + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - start));
        }
        // Both events are published only after every engine has been updated.
        eventService.publishEvent(new SchemaChangedEvent(this), true);
        eventService.publishEvent(new KernelUpToDateEvent(this, appVersionProvider.getCurrentVersion()), true);
    }

    /**
     * Records the current version for each engine without validation, availability checks or
     * schema changes, and publishes no SchemaChangedEvent.
     */
    @Override
    public void updateVersionOnly() {
        Map<PersistenceEngine, VersionInfo> versionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        for (Map.Entry<PersistenceEngine, VersionInfo> entry : versionInfoMap.entrySet()) {
            long start = System.currentTimeMillis();
            schemaVersionService.overwriteSchemaVersion(entry.getKey(), entry.getValue());
            LOG.info(entry.getKey().getClass().getSimpleName() + " version updated in: "
                    + DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - start));
        }
        eventService.publishEvent(new KernelUpToDateEvent(this, appVersionProvider.getCurrentVersion()), true);
    }

    /**
     * Returns a description of pending changes without applying them; unavailable engines are
     * logged and skipped, and an empty string means no engine reported changes. Each non-empty
     * block is headed by the engine's simple class name.
     */
    @Override
    public String getRequiredSchemaChanges() {
        Map<PersistenceEngine, VersionInfo> versionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        StringBuilder builder = new StringBuilder();
        logUnavailableEngines(versionInfoMap);
        for (Map.Entry<PersistenceEngine, VersionInfo> entry : versionInfoMap.entrySet()) {
            PersistenceEngine engine = entry.getKey();
            if (engine.isAvailable()) {
                String changes = engine.getRequiredSchemaChanges(entry.getValue().getTypeCodes(),
                        schemaVersionService.getInitializedTenants(engine));
                if (changes != null && !changes.isEmpty()) {
                    builder.append("\nEngine: ").append(engine.getClass().getSimpleName()).append(":\n").append(changes);
                }
            }
        }
        return builder.toString();
    }

    /**
     * True only if every engine in the current map has exactly one saved version equal to the
     * current one; an empty map yields true.
     */
    @Override
    public boolean isOnlyCurrentVersionInitialized() {
        Map<PersistenceEngine, VersionInfo> currentVersionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        for (PersistenceEngine engine : currentVersionInfoMap.keySet()) {
            if (!isOnlyCurrentVersionInitializedForEngine(engine, currentVersionInfoMap.get(engine).getVersion())) {
                return false;
            }
        }
        return true;
    }

    private boolean isOnlyCurrentVersionInitializedForEngine(PersistenceEngine engine, AppVersion currentAppVersion) {
        Collection<VersionInfo> savedVersionForEngine = schemaVersionService.readSchemaVersionInfo(engine);
        // Example: saved versions [1.0, 1.1] have size two and fail even if 1.1 is current. Only
        // group, artifact and version are compared.
        if (savedVersionForEngine.size() == 1) {
            VersionInfo versionInfo = savedVersionForEngine.iterator().next();
            AppVersion appVersion = versionInfo.getVersion();
            if (appVersion.getGroupId().equals(currentAppVersion.getGroupId())
                    && appVersion.getArtifactId().equals(currentAppVersion.getArtifactId())
                    && appVersion.getVersion().equals(currentAppVersion.getVersion())) {
                return true;
            }
        }
        return false;
    }

    private void logUnavailableEngines(Map<PersistenceEngine, VersionInfo> versionInfoMap) {
        if (LOG.isWarnEnabled()) {
            for (PersistenceEngine engine : versionInfoMap.keySet()) {
                if (!engine.isAvailable()) {
                    LOG.warn("Engine is configured but not available, skipping: " + engine);
                }
            }
        }
    }

    /**
     * Each validator does nothing unless its flag is on and the engine lacks the feature; the
     * first offending type stops the check with IllegalArgumentException naming that type.
     */
    private void validateGeoSupported(PersistenceEngine engine, Set<String> typeCodes) {
        if (validateGeoSupported && !engine.supports(EngineFeature.GEO)) {
            for (String typeCode : typeCodes) {
                ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);
                for (Index index : type.getPersistenceInfo().getIndexes()) {
                    if (index.isGeo2d()) {
                        throw new IllegalArgumentException("Geo2d index not supported in assigned persistence engine: " + type);
                    }
                }
            }
        }
    }

    /**
     * Both unique attributes and unique indexes are checked, attributes first, for each type code.
     */
    private void validateUniqueSupported(PersistenceEngine engine, Set<String> typeCodes) {
        if (validateUniqueSupported && !engine.supports(EngineFeature.UNIQUE)) {
            for (String typeCode : typeCodes) {
                ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);
                validateAttributesNotUnique(type);
                validateIndexesNotUnique(type);
            }
        }
    }

    private void validatePrimaryKeySupported(PersistenceEngine engine, Set<String> typeCodes) {
        if (validatePrimaryKeySupported && !engine.supports(EngineFeature.COMPOSITE_PRIMARY_KEY)) {
            for (String typeCode : typeCodes) {
                ManagedObjectType type = typeSystem.getManagedObjectType(typeCode);
                // Any type with a non-empty natural primary key is rejected for such an engine.
                if (!type.getNaturalPrimaryKey().isEmpty()) {
                    throw new IllegalArgumentException("Primary key feature is not supported by the assigned persistence engine: "
                            + type + ", " + type.getNaturalPrimaryKey());
                }
            }
        }
    }

    private void validateIndexesNotUnique(ManagedObjectType type) {
        for (Index idx : type.getPersistenceInfo().getIndexes()) {
            if (idx.isUnique()) {
                throw new IllegalArgumentException(
                        "Unique indexes are not supported by the assigned persistence engine: " + type + ", " + idx);
            }
        }
    }

    private void validateAttributesNotUnique(ManagedObjectType type) {
        for (Attribute attribute : type.getAttributes()) {
            if (attribute.getModifierInfo().isUnique()) {
                throw new IllegalArgumentException(
                        "Unique attributes are not supported by the assigned persistence engine: " + type + ", "
                                + attribute);
            }
        }
    }

    /**
     * The pattern is compiled on every call, and matches() requires the whole name to match: with
     * "[a-z]+", "tenant" passes and "Tenant1" fails. A null set throws NullPointerException.
     */
    void validateTenantNames(Set<String> tenants) {
        Preconditions.checkNotNull(tenants, "Tenants set is null");
        if (!StringUtils.isEmpty(tenantNameRegexPattern)) {
            Pattern pattern = Pattern.compile(tenantNameRegexPattern);
            for (String tenantName : tenants) {
                Matcher matcher = pattern.matcher(tenantName);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("'" + tenantName + "' is not a correct tenant name");
                }
            }
        }
    }

    @Required
    public void setPersistenceConfiguration(PersistenceConfiguration persistenceConfiguration) {
        this.persistenceConfiguration = persistenceConfiguration;
    }

    @Required
    public void setSchemaVersionService(SchemaVersionService schemaVersionService) {
        this.schemaVersionService = schemaVersionService;
    }

    @Required
    public void setTypeSystem(TypeSystem typeSystem) {
        this.typeSystem = typeSystem;
    }

    @Required
    public void setTypeSystemReader(ClassPathTypeSystemReader typeSystemReader) {
        this.typeSystemReader = typeSystemReader;
    }

    public void setValidateUniqueSupported(boolean validateUniqueSupported) {
        this.validateUniqueSupported = validateUniqueSupported;
    }

    public void setValidatePrimaryKeySupported(boolean validatePrimaryKeySupported) {
        this.validatePrimaryKeySupported = validatePrimaryKeySupported;
    }

    public void setValidateGeoSupported(boolean validateGeoSupported) {
        this.validateGeoSupported = validateGeoSupported;
    }

    /**
     * An empty version map counts as initialized; otherwise each engine needs at least one saved
     * schema version.
     */
    @Override
    public boolean isInitialized() {
        Map<PersistenceEngine, VersionInfo> versionInfoMap = schemaVersionService.createCurrentVersionInfoMap(
                typeSystemReader.getExtensions(), persistenceConfiguration);
        if (versionInfoMap.isEmpty())
            return true;
        for (PersistenceEngine engine : versionInfoMap.keySet()) {
            if (schemaVersionService.readSchemaVersionInfo(engine).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void removeTenants(Set<String> tenants) {
        // Every tenant is checked before anything is removed, so one unknown name aborts the call
        // with no tenant removed.
        if (!isInitialized()) {
            throw new IllegalStateException("System is not initialized. Please initialize system first.");
        }
        LOG.info("Removing tenant(s): {}", tenants);
        try {
            Set<String> initializedTenants = getInitializedTenants();
            for (String tenant : tenants) {
                if (!initializedTenants.contains(tenant)) {
                    throw new IllegalStateException("Cannot remove not existing tenant: " + tenant);
                }
            }
            // Listeners are told before any engine drops tenant data.
            eventService.publishEvent(new TenantsRemovingEvent(this, tenants), true);
            for (PersistenceEngine engine : persistenceConfiguration.getConfiguredEngines()) {
                long start = System.currentTimeMillis();
                removeTenants(engine, tenants);
                LOG.info("{} removed tenants in {} ", engine.getClass().getSimpleName(), DurationFormatUtils
                        .formatDurationHMS(System.currentTimeMillis() - start));
            }
            LOG.info("Tenant(s) removed successfully: {}", tenants);
        }
        finally {
            // Runs in finally, so the cache is also cleared when validation or an engine removal
            // fails, provided clearing is enabled, caching is on and a controller is set.
            if (clearCacheAfterDeletingTenant && cacheEnabled && cacheController != null) {
                cacheController.clearCache();
            }
        }
    }

    /**
     * Collects the app version ids stored by all configured engines; the set keeps each id once
     * even when several engines store it.
     */
    @Override
    public Collection<String> getUpToDateVersions() {
        Set<String> allVersions = new HashSet<>();
        for (PersistenceEngine engine : persistenceConfiguration.getConfiguredEngines()) {
            for (VersionInfo info : schemaVersionService.readSchemaVersionInfo(engine)) {
                allVersions.add(info.getVersion().getAppVersionId());
            }
        }
        return allVersions;
    }

    /**
     * Tenant properties live in whichever engine the configuration maps YTenantProperty to; the
     * engine is looked up again on every call.
     */
    private void setTenantProperty(String tenant, String key, String value) {
        PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode("YTenantProperty");
        tenantPropertyHandler.setTenantProperty(engine, tenant, key, value);
    }

    private String getTenantProperty(String tenant, String key) {
        PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode("YTenantProperty");
        // A null properties map is treated as no properties, so every key reads as null.
        Map<String, String> properties = tenantPropertyHandler.getTenantProperties(engine, tenant);
        return properties != null ? properties.get(key) : null;
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    @Required
    public void setClearCacheAfterDeletingTenant(boolean clearCacheAfterDeletingTenant) {
        this.clearCacheAfterDeletingTenant = clearCacheAfterDeletingTenant;
    }

    @Required
    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    @Required
    public void setAppVersionProvider(AppVersionProvider appVersionProvider) {
        this.appVersionProvider = appVersionProvider;
    }

    @Required
    public void setTenantPropertyHandler(TenantPropertyHandler tenantPropertyHandler) {
        this.tenantPropertyHandler = tenantPropertyHandler;
    }

    @Override
    public void setTenantNameRegexPattern (String tenantNameRegexPattern) {
        this.tenantNameRegexPattern = tenantNameRegexPattern;
    }

    public void setServiceBlocker(ServiceBlocker serviceBlocker) {
        this.serviceBlocker = serviceBlocker;
    }
}
