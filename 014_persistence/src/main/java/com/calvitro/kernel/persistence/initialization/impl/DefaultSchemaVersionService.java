/*
 * Stores, reads and compares schema version data for each persistence engine as entity records:
 * YDomainDefinition and YTypeCode records stamped with group id, artifact id and version, plus
 * YTenant records naming initialized tenants. The public read and write methods run their work
 * inside a tenant template for the metadata tenant from KernelMetadataUtil, so the records they
 * create and search use that tenant through getCurrentTenant. createCurrentVersionInfoMap builds
 * the current VersionInfo per engine, isUpToDate compares it with one read back by
 * readSchemaVersionInfo, and saveVersionInfo replaces the records of one version before writing
 * fresh ones. When ignoreTenant is true, the two version writers and the three tenant methods
 * return at once, the getter with an empty set.
 */
package com.calvitro.kernel.persistence.initialization.impl;

import com.google.common.collect.HashMultimap;
import com.calvitro.kernel.api.AppVersion;
import com.calvitro.kernel.persistence.initialization.AppVersionProvider;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.exceptions.SystemException;
import com.calvitro.kernel.persistence.DomainXmlFile;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.VersionInfo;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.persistence.impl.DomainXmlFileFactory;
import com.calvitro.kernel.persistence.impl.VersionInfoDomainExtension;
import com.calvitro.kernel.persistence.impl.VersionInfoImpl;
import com.calvitro.kernel.persistence.initialization.SchemaVersionService;
import com.calvitro.kernel.persistence.metadata.KernelMetadataUtil;
import com.calvitro.kernel.persistence.metadata.YDomainDefinition;
import com.calvitro.kernel.persistence.metadata.YTenant;
import com.calvitro.kernel.persistence.metadata.YTypeCode;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;
import com.calvitro.kernel.utils.DomainExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 *
 * The schema version service contains all the business logic involve to work with schema version info. Persisting to the
 * DB, comparing to the other version, etc
 */
public class DefaultSchemaVersionService implements SchemaVersionService {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultSchemaVersionService.class);
  /**
   * Resolves each configured type code to its managed object type, whose extension name decides
   * which extension the code is filed under.
   */
  private TypeSystem typeSystem;
  /**
   * Builds a type system from a stored VersionInfo in readTypeSystem.
   */
  private ClassPathTypeSystemReader typeSystemReader;

  /**
   * Turns each domain Resource of an extension into a DomainXmlFile, whose name, content and hash
   * are later stored and compared.
   */
  private DomainXmlFileFactory domainXmlFileFactory;
  /**
   * Supplies the application version stamped on every VersionInfo built by
   * createCurrentVersionInfoMap.
   */
  private AppVersionProvider appVersionProvider;
  /**
   * Switches to the metadata tenant for the templated operations and supplies the tenant put on
   * every record built or searched here.
   */
  private TenantContextService tenantContextService;
  /**
   * When true, version writes and tenant bookkeeping are skipped entirely; readSchemaVersionInfo
   * does not check it.
   */
  private boolean ignoreTenant;

  /**
   * Replaces every stored version, of any application version, with the given one; an unavailable
   * engine is left untouched, and any failure inside the template is rethrown as SystemException.
   */
  @Override
  public void overwriteSchemaVersion(final PersistenceEngine engine, final VersionInfo versionInfo) {
    if (!engine.isAvailable() || ignoreTenant) {
      return;
    }
    try {
      tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
        @Override
        public Void execute() throws Exception {
          // Deleting first matters: saveVersionInfo alone only removes records of the same
          // version, so records of older versions would survive.
          deleteAllVersionInfo(engine);
          saveVersionInfo(versionInfo, engine);
          return null;
        }
      });
    } catch (final Exception e) {
      throw new SystemException("Error during persistence engine up-to-date check.", e);
    }
  }

  /**
   * Unlike overwriteSchemaVersion, records of other versions stay stored; records with the same
   * version as versionInfo are still replaced by saveVersionInfo.
   */
  @Override
  public void addSchemaVersion(final PersistenceEngine engine, final VersionInfo versionInfo) {
    if (!engine.isAvailable() || ignoreTenant) {
      return;
    }
    try {
      tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
        @Override
        public Void execute() throws Exception {
          saveVersionInfo(versionInfo, engine);
          return null;
        }
      });
    } catch (final Exception e) {
      throw new SystemException("Error during persistence engine up-to-date check.", e);
    }
  }

  /**
   * Neither engine availability nor ignoreTenant is checked here, so the engine is searched in
   * every case.
   */
  @Override
  public Collection<VersionInfo> readSchemaVersionInfo(final PersistenceEngine engine) {
    try {
      return tenantContextService
          .executeWithTenant(new TenantContextTemplate<Collection<VersionInfo>>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
            @Override
            public Collection<VersionInfo> execute() throws Exception {
              return getVersionInfo(engine);
            }
          });
    } catch (final Exception e) {
      // A read failure, such as the missing version tables of a system not yet initialized, is
      // logged with its cause and turned into an empty collection: no stored versions.
      LOG.warn("Unable to get version info for engine " + engine.getClass() + ": " + e);
      return Collections.emptyList();
    }
  }

  /**
   * Each configured engine gets its own VersionInfo with the same full list of domain files from
   * all extensions, but only those of its own type codes whose owning extension is among the given
   * extensions.
   */
  @Override
  public Map<PersistenceEngine, VersionInfo> createCurrentVersionInfoMap(final Collection<? extends DomainExtension> extensions,
      final PersistenceConfiguration persistenceConfiguration) {
    final Map<PersistenceEngine, VersionInfo> result = new HashMap<>();
    // The domain files are built once and shared by every engine's VersionInfo.
    final List<DomainXmlFile> allDomainFiles = new ArrayList<>();
    for (final DomainExtension ext : extensions) {
      for (final Resource resource : ext.getDomainResources()) {
        allDomainFiles.add(domainXmlFileFactory.createDomainXMLFile(resource));
      }
    }
    for (final PersistenceEngine engine : persistenceConfiguration.getConfiguredEngines()) {
      final VersionInfoImpl info = new VersionInfoImpl(appVersionProvider.getCurrentVersion());
      info.addDomainXmlFiles(allDomainFiles);
      // Groups the engine's type codes by the extension name of their managed object type, so they
      // can be matched against the given extensions.
      final HashMultimap<String, String> extensionTypeCodesMap = HashMultimap.create();
      for (final String typeCode : persistenceConfiguration.getTypeCodesForEngine(engine)) {
        extensionTypeCodesMap.put(typeSystem.getManagedObjectType(typeCode).getExtensionName(), typeCode);
      }
      // Example: an engine configured with type codes A (extension x) and B (extension y), given
      // only extension x, ends up with A alone; B is dropped because no extension named y is
      // passed.
      for (final DomainExtension ext : extensions) {
        if (extensionTypeCodesMap.containsKey(ext.getName())) {
          info.addTypeCodes(extensionTypeCodesMap.get(ext.getName()));
        }
      }
      result.put(engine, info);
    }
    return result;
  }

  // converto il typecode del ManagedObject in un record YTypeCode
  EntityRecord convertTypeCode(final String typeCode, final VersionInfo info) {
    final Map<String, Object> values = new HashMap<>();
    values.put(YTypeCode.GROUPID.name(), info.getVersion().getGroupId());
    values.put(YTypeCode.ARTIFACTID.name(), info.getVersion().getArtifactId());
    values.put(YTypeCode.VERSION.name(), info.getVersion().getVersion());
    values.put(YTypeCode.TYPECODENAME.name(), typeCode);
    return new EntityRecord(tenantContextService.getCurrentTenant(), "YTypeCode", values);
  }

  /**
   * Public and not wrapped in a tenant template, so records are searched, deleted and created
   * under whatever tenant is current when it is called.
   */
  public void saveVersionInfo(final VersionInfo info, final PersistenceEngine engine) {
    // pulisco i dati con la stessa versione dell'applicazione
    deleteOneVersionInfo(engine, info);
    // persisto il tipeCode degli ManagedObject
    for (final String typeCode : info.getTypeCodes()) {
      // Each type code becomes one YTypeCode record, and each domain file below one
      // YDomainDefinition record, all carrying the same version.
      engine.create(convertTypeCode(typeCode, info));
    }

    for (final DomainXmlFile file : info.getDomainXmlFiles()) {
      engine.create(convertDomain(file, info));
    }
  }

  /**
   * Removes every stored domain definition and type code record by its id, regardless of version.
   */
  void deleteAllVersionInfo(final PersistenceEngine engine) {
    for (final EntityRecord record : getDomainDefinitions(engine)) {
      engine.delete(record.getHybrisId());
    }
    for (final EntityRecord record : getTypeCodes(engine)) {
      engine.delete(record.getHybrisId());
    }
  }

  /**
   * Only records whose version, rebuilt by getAppVersion, equals the version of info are deleted,
   * so saving the same version twice leaves one set of records.
   */
  private void deleteOneVersionInfo(final PersistenceEngine engine, final VersionInfo info) {
    for (final EntityRecord record : getDomainDefinitions(engine)) {
      if (info.getVersion().equals(getAppVersion(record))) {
        engine.delete(record.getHybrisId());
      }
    }
    for (final EntityRecord record : getTypeCodes(engine)) {
      if (info.getVersion().equals(getAppVersion(record))) {
        engine.delete(record.getHybrisId());
      }
    }
  }

  /**
   * Rebuilds an AppVersion from a record's group id, artifact id and version values; it is used
   * for both domain definition and type code records.
   */
  private AppVersion getAppVersion(final EntityRecord record) {
    return new AppVersion((String) record.getValuesMap().get(YDomainDefinition.GROUPID.name()),
        (String) record.getValuesMap().get(YDomainDefinition.ARTIFACTID.name()),
        (String) record.getValuesMap().get(YDomainDefinition.VERSION.name()));
  }

  // prendo gli aspetti relativi alle domain archiviate prima
  private Collection<EntityRecord> getDomainDefinitions(final PersistenceEngine engine) {
    // The attribute set lists the values the search returns, which getVersionInfo and
    // getAppVersion later read from the values map.
    final Set<String> attributes = new HashSet<>();
    attributes.add(YDomainDefinition.NAME.name());
    attributes.add(YDomainDefinition.CONTENT.name());
    attributes.add(YDomainDefinition.HASH.name());
    attributes.add(YDomainDefinition.GROUPID.name());
    attributes.add(YDomainDefinition.ARTIFACTID.name());
    attributes.add(YDomainDefinition.VERSION.name());
    final CriteriaQueryBuilder cqb = new CriteriaQueryBuilder("YDomainDefinition", tenantContextService.getCurrentTenant());
    return engine.search(cqb.getCriteria(), attributes, null, null);
  }

  // prendo gli aspetti relativi agli ManagedObject archiviati prima
  private Collection<EntityRecord> getTypeCodes(final PersistenceEngine engine) {
    // Fetches the type code name and the three version parts, enough for getVersionInfo and
    // deleteOneVersionInfo.
    final Set<String> attributes = new HashSet<>();
    attributes.add(YTypeCode.TYPECODENAME.name());
    attributes.add(YTypeCode.GROUPID.name());
    attributes.add(YTypeCode.ARTIFACTID.name());
    attributes.add(YTypeCode.VERSION.name());
    final CriteriaQueryBuilder cqb = new CriteriaQueryBuilder("YTypeCode", tenantContextService.getCurrentTenant());
    return engine.search(cqb.getCriteria(), attributes, null, null);
  }

  @Override
  public void updateInitializedTenants(final Set<String> tenants, final PersistenceEngine engine) {
    if (!ignoreTenant) {
    	tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
        @Override
        public Void execute() throws Exception {
          // Works on a copy so the caller's set is not modified while names already stored are
          // removed.
          final Set<String> tenantsToCreate = new HashSet<>(tenants);
          for (final EntityRecord existingTenant : getExistingTenants(engine)) {
            final String tenant = (String) existingTenant.getValuesMap().get(YTenant.NAME.name());
            if (tenants.contains(tenant)) {
              // already exists to nothing
              tenantsToCreate.remove(tenant);
            }
          }
          for (final String tenant : tenantsToCreate) {
            // create any new tenants that are missing
            engine.create(
                new EntityRecord(tenantContextService.getCurrentTenant(), "YTenant", Collections.singletonMap(YTenant.NAME.name(), tenant)));
          }
          return null;
        }
      });
    }
  }

  @Override
  public void removeTenants(final Set<String> tenants, final PersistenceEngine engine) {
    if (!ignoreTenant) {
      tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
        @Override
        public Void execute() throws Exception {
          for (final EntityRecord existingTenant : getExistingTenants(engine)) {
            final String tenant = (String) existingTenant.getValuesMap().get(YTenant.NAME.name());
            if (tenants.contains(tenant)) {
              engine.delete(existingTenant.getHybrisId());
            }
          }
          return null;
        }
      });
    }
  }

  @Override
  public Set<String> getInitializedTenants(final PersistenceEngine engine) {
    if (!ignoreTenant) {
      return tenantContextService.executeWithTenant(new TenantContextTemplate<Set<String>>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
        @Override
        public Set<String> execute() throws Exception {
          final Set<String> result = new HashSet<>();
          for (final EntityRecord existingTenant : getExistingTenants(engine)) {
            result.add((String) existingTenant.getValuesMap().get(YTenant.NAME.name()));
          }
          return result;
        }
      });
    } else {
      // The raw Collections.EMPTY_SET is immutable, so callers cannot add to the result in this
      // case.
      return Collections.EMPTY_SET;
    }
  }

  private Collection<EntityRecord> getExistingTenants(final PersistenceEngine engine) {
    final Set<String> attributes = new HashSet<>();
    attributes.add(YTenant.NAME.name());
    final CriteriaQueryBuilder cqb = new CriteriaQueryBuilder("YTenant", tenantContextService.getCurrentTenant());
    return engine.search(cqb.getCriteria(), attributes, null, null);
  }

  /**
   * Groups all stored records by their AppVersion, giving one VersionInfo per distinct version.
   * Example: two domain records for version 1.0 and one type code record for 2.0 yield two
   * VersionInfos, the 2.0 one holding a type code and no domain files. The order of the result
   * follows the HashMap and is unspecified.
   */
  public Collection<VersionInfo> getVersionInfo(final PersistenceEngine engine) {
    final Map<AppVersion, VersionInfoImpl> versionInfoMap = new HashMap<>();
    for (final EntityRecord record : getDomainDefinitions(engine)) {
      final Map<String, Object> values = record.getValuesMap();
      final String groupId = (String) values.get(YDomainDefinition.GROUPID.name());
      final String artifactId = (String) values.get(YDomainDefinition.ARTIFACTID.name());
      final String version = (String) values.get(YDomainDefinition.VERSION.name());
      final String name = (String) values.get(YDomainDefinition.NAME.name());
      final String content = (String) values.get(YDomainDefinition.CONTENT.name());
      final String hash = (String) values.get(YDomainDefinition.HASH.name());
      final AppVersion appVersion = new AppVersion(groupId, artifactId, version);
      VersionInfoImpl versionInfo = versionInfoMap.get(appVersion);
      // A version first seen in either loop gets a fresh VersionInfo, so versions with only type
      // codes or only domain files are still returned.
      if (versionInfo == null) {
        versionInfo = new VersionInfoImpl(appVersion);
        versionInfoMap.put(appVersion, versionInfo);
      }
      versionInfo.addDomainXmlFile(new DomainXmlFile(name, content, hash));
    }
    for (final EntityRecord record : getTypeCodes(engine)) {
      final Map<String, Object> values = record.getValuesMap();
      final String groupId = (String) values.get(YTypeCode.GROUPID.name());
      final String artifactId = (String) values.get(YTypeCode.ARTIFACTID.name());
      final String version = (String) values.get(YTypeCode.VERSION.name());
      final String typeCode = (String) values.get(YTypeCode.TYPECODENAME.name());
      final AppVersion appVersion = new AppVersion(groupId, artifactId, version);
      VersionInfoImpl versionInfo = versionInfoMap.get(appVersion);
      if (versionInfo == null) {
        versionInfo = new VersionInfoImpl(appVersion);
        versionInfoMap.put(appVersion, versionInfo);
      }
      versionInfo.addTypeCode(typeCode);
    }
    return new ArrayList<>(versionInfoMap.values());
  }

  /**
   * Collects into a set, so records equal under EntityRecord.equals appear once.
   */
  Set<EntityRecord> convertDomains(final VersionInfo versionInfo) {
    final Set<EntityRecord> set = new HashSet<>();
    for (final DomainXmlFile domainFile : versionInfo.getDomainXmlFiles()) {
      set.add(convertDomain(domainFile, versionInfo));
    }
    return set;
  }

  // converto il file di domain in un record YDomainDefinition
  private EntityRecord convertDomain(final DomainXmlFile domainFile, final VersionInfo info) {
    final Map<String, Object> values = new HashMap<>();
    values.put(YDomainDefinition.GROUPID.name(), info.getVersion().getGroupId());
    values.put(YDomainDefinition.ARTIFACTID.name(), info.getVersion().getArtifactId());
    values.put(YDomainDefinition.VERSION.name(), info.getVersion().getVersion());
    values.put(YDomainDefinition.NAME.name(), domainFile.getName());
    values.put(YDomainDefinition.CONTENT.name(), domainFile.getContent());
    values.put(YDomainDefinition.HASH.name(), domainFile.getHash());
    return new EntityRecord(tenantContextService.getCurrentTenant(), "YDomainDefinition", values);
  }

  @Required
  public void setTypeSystem(final TypeSystem typeSystem) {
    this.typeSystem = typeSystem;
  }

  @Required
  public void setDomainXmlFileFactory(final DomainXmlFileFactory domainXmlFileFactory) {
    this.domainXmlFileFactory = domainXmlFileFactory;
  }

  @Required
  public void setTypeSystemReader(final ClassPathTypeSystemReader typeSystemReader) {
    this.typeSystemReader = typeSystemReader;
  }

  /**
   * Up to date only when the versions match, both sides have the same domain file names with equal
   * files, and every current type code is stored. The type code check runs one way only: current
   * {A} against saved {A, B} is up to date, current {A, B} against saved {A} is not.
   */
  @Override
  public boolean isUpToDate(final VersionInfo current, final VersionInfo saved) {
    if (saved == null) {
      return false;
    }
    if (!saved.getVersion().equals(current.getVersion())) {
      return false;
    }
    final Set<String> checkedFiles = new HashSet<>();
    for (final DomainXmlFile currentFile : current.getDomainXmlFiles()) {
      // A current file with no saved counterpart gets null here, which equals treats as unequal,
      // so a newly added domain file fails the check.
      final DomainXmlFile savedFile = saved.getDomainXmlFile(currentFile.getName());
      if (!currentFile.equals(savedFile)) {
        LOG.warn("UpToDate Check Error: domain definition is not up to date: " + currentFile.getName());
        return false;
      }
      checkedFiles.add(currentFile.getName());
    }
    // Catches domain files that were stored but have since been removed from the application.
    for (final DomainXmlFile savedFile : saved.getDomainXmlFiles()) {
      if (!checkedFiles.contains(savedFile.getName())) {
        LOG.warn("UpToDate Check Error: domain definition is missing in current application: " + savedFile.getName());
        return false;
      }
    }
    for (final String typeCode : current.getTypeCodes()) {
      if (!saved.getTypeCodes().contains(typeCode)) {
        LOG.warn("UpToDate Check Error: type code: " + typeCode + " is not configured ");
        return false;
      }
    }
    return true;
  }

  @Override
  public TypeSystem readTypeSystem(final VersionInfo versionInfo) {
    final List<DomainExtension> versionInfoExtensions = new ArrayList<>();
    versionInfoExtensions.add(new VersionInfoDomainExtension(
        versionInfo.getVersion().getGroupId() + ":" + versionInfo.getVersion().getArtifactId(), versionInfo));
    return typeSystemReader.readTypeSystem(versionInfoExtensions);
  }

  @Required
  public void setAppVersionProvider(final AppVersionProvider appVersionProvider) {
    this.appVersionProvider = appVersionProvider;
  }

  @Required
  public void setTenantContextService(final TenantContextService tenantContextService) {
    this.tenantContextService = tenantContextService;
  }

  /**
   * When set to true, overwriteSchemaVersion, addSchemaVersion and the tenant methods become
   * no-ops, and getInitializedTenants returns an empty set.
   */
  @Required
  public void setIgnoreTenant(final boolean ignoreTenant) 
	{
	this.ignoreTenant = ignoreTenant;
	}
}
