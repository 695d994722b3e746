package com.calvitro.kernel.persistence.importing;

import com.google.common.base.Preconditions;
import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.persistence.EngineFeature;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.PrimaryKeyUtils;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Required;

/**
 * The key creator resolves {@link HybrisId} for items handled by the Importer.<br>
 * It implements a simple mapping mechanism that maps source keys to target keys.<br>
 * The mapping is backed by the KeyMappingService.<br>
 * The role of the mapping is to prevent duplicates in case of incremental imports.<br>
 */
public class ImportKeyCreator {
	/**
	 * The key mapping session of this importer: its mappings are kept per tenant and cleared by
	 * {@link #clearMapping(String)}.
	 */
	private static final String KEY_MAPPING_SESSION = "import";
	private KeyMappingService keyMappingService;
	private TenantContextService tenantContextService;
	private PersistenceConfiguration persistenceConfiguration;
	private TypeSystem typeSystem;

	/**
	 * Creates a key for the given source key using the current tenant.
	 * For incremental imports a persistent mapping is kept that maps the key of the source system to a new key created by the platform.
	 * If the mapping was already created concurrently, the newly generated key is dropped.
	 * 
	 * @param sourceKey
	 *            a source (import) key to be mapped by the internal key mapping service
	 * @param typeCode
	 *            typeCode used to create the target key; taken from the source key if null
	 * @param incremental
	 *            Incremental import? If true a key mapping is used and a keyMappingService is required
	 * @return key
	 * @throws IllegalArgumentException
	 *             if an incremental import is requested without a keyMappingService
	 */
	public HybrisId createKey(String sourceKey, String typeCode, boolean incremental) {
		return createKey(sourceKey, typeCode, tenantContextService.getCurrentTenant(), incremental);
	}

	/**
	 * Type code comes from the source key when none is given. Tenant is explicit here, while the
	 * other overload uses the current tenant.
	 */
	public HybrisId createKey(String sourceKey, String typeCode, String sourceTenant, boolean incremental) {
		String tc = typeCode;
		if (tc == null) {
			// The source key is parsed without a type code only to read the type code it carries.
			HybrisId sourceId = HybrisId.valueOf(sourceKey, null, sourceTenant);
			tc = sourceId.getTypeCode();
		}

		// Resolve natural primary key for the given type
		Collection<Attribute> naturalPrimaryKey = typeSystem.getManagedObjectType(tc).getNaturalPrimaryKey();
		// Check if we find attributes for our primary key -> natural primary key will be used
		if (naturalPrimaryKey != null && !naturalPrimaryKey.isEmpty()) {
			// Types with a natural primary key always use the source key unchanged. No mapping is
			// used and the incremental check is skipped, so this returns even without a
			// KeyMappingService.
			return HybrisId.valueOf(sourceKey, tc, sourceTenant);
		}
		
		// This check runs only after the natural key case, so it fails only for types that have no
		// natural key.
		checkIncremental(incremental);
		HybrisId sourceHybrisId = HybrisId.valueOf(sourceKey, tc, sourceTenant);
		// Without incremental import the source key is used directly if the persistence engine supports a primary key
		if (!incremental && isPersistenceEngineSupportPrimaryKey(tc, !incremental)) {
			return sourceHybrisId;
		}
		Preconditions.checkArgument(keyMappingService != null, "Unable to map key for typecode " + tc + " without KeyMappingService");
		// Mappings are keyed by the string form of the typed, tenant-bound source id. The same
		// source key under another type or tenant gets its own mapping.
		String customKeyString = sourceHybrisId.toString();
		HybrisId customKey = keyMappingService.getKeyMapping(customKeyString, sourceTenant, KEY_MAPPING_SESSION);
		if (customKey == null) {
			HybrisId generated = generateKey(tc, sourceTenant);
			// addKeyMapping returns the key actually stored. It differs from the generated one
			// when another writer stored a mapping first.
			customKey = keyMappingService.addKeyMapping(customKeyString, generated, KEY_MAPPING_SESSION);
			if (!generated.equals(customKey)) {
				// Mapping was already persisted by another thread/process -> Drop the generated key
				dropKey(generated);
			}
		}
		return customKey;
	}

        /**
         * Check if persistence engines bound to a type supports a primary key ({@link EngineFeature#COMPOSITE_PRIMARY_KEY})
         */
	private boolean isPersistenceEngineSupportPrimaryKey(String typeCode, boolean useStandardKeys) {
	    // In case of schema infrastructure available
	    if (persistenceConfiguration != null) {
		// Resolve persistence engine bound to the passed type 
		PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode(typeCode);
		if (engine != null) {
		    // Check it the engine supports a primary key in general
		    return engine.supports(EngineFeature.COMPOSITE_PRIMARY_KEY);
		}
		// In case of undefined engine return use standard key flag
		return useStandardKeys; 
	    }
	    // In case of non-schema-based infrastructure available return use standard key flag
	    return useStandardKeys;
	}

        /**
         * Creates a natural key for the given managed object type, if it is declared
	 * In case of no natural key assigned to managed object type
	 * use standard or incremental import mode
         */
	public HybrisId createKey(String sourceKey, String typeCode, String sourceTenant, Map<String, Object> fields, boolean incremental) {
		// Natural keys are built from the field values, not from sourceKey.
		ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(typeCode);

		// Resolve natural primary key for the given type
		Collection<Attribute> naturalPrimaryKey = managedObjectType.getNaturalPrimaryKey();
		// Check if we find attributes for our primary key -> natural primary key will be used
		if (naturalPrimaryKey != null && !naturalPrimaryKey.isEmpty()) {
			return createNaturalKey(managedObjectType, new EntityRecord(sourceTenant, typeCode, fields));
		}
		
		// The type code is non-null here, so the source key is not parsed for it.
		return createKey(sourceKey, typeCode, sourceTenant, incremental);
	}
	
	/**
	 * Check if incremental usage meets requirements.
	 * 
	 * @param incremental
	 *            Incremental import? If true a keyMappingService is required
	 * 
	 * @throws IllegalArgumentException
	 *            if an incremental import is requested without a keyMappingService
	 */
	private void checkIncremental(boolean incremental) {
		// Only incremental imports need the mapping service.
		if (incremental && keyMappingService == null) {
			throw new IllegalArgumentException("Unable to perform incremental import without KeyMappingService");
		}
	}

	/**
	 * Creates a natural key.
	 * 
	 * @param mot
	 *            The entities {@link ManagedObjectType}
	 * @param entityRecord
	 *            The entity to map the key to
	 * @return a {@link HybrisId} 
	 */
	public HybrisId createNaturalKey(ManagedObjectType mot, EntityRecord entityRecord) {
		return PrimaryKeyUtils.createNaturalKey(mot, entityRecord);
	}

	/**
	 * Generates a key using the persistence engine
	 * 
	 * @return a new key
	 * @throws IllegalArgumentException
	 *             if no engine can be resolved
	 */
	private HybrisId generateKey(String typeCode, String tenant) {
		// Fails with IllegalArgumentException when no PersistenceConfiguration was set.
		Preconditions.checkArgument(persistenceConfiguration != null);
		// Using persistence engine for key generation
		PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode(typeCode);
		Preconditions.checkArgument(engine != null, "Cannot resolve engine for typecode " + typeCode);
		// The key is generated for the given tenant.
		return engine.generateKey(typeCode, tenant);
	}

	/**
	 * Drops a key using the persistence engine
	 * 
	 * @param id
	 *            The key to drop
	 * @throws IllegalArgumentException
	 *             if no engine can be resolved
	 */
	private void dropKey(HybrisId id) {
		Preconditions.checkArgument(persistenceConfiguration != null);
		// Using persistence engine for key removal
		PersistenceEngine engine = persistenceConfiguration.getEngineForTypeCode(id.getTypeCode());
		Preconditions.checkArgument(engine != null, "Cannot resolve engine for typecode " + id.getTypeCode());
		// Remove key
		engine.delete(id);
	}

	/**
	 * Does nothing when no KeyMappingService is configured.
	 */
	public void clearMapping(String sourceTenant) {
		if (keyMappingService != null) {
			keyMappingService.clearKeyMappings(sourceTenant, KEY_MAPPING_SESSION);
		}
	}

	/* Setter */

	public void setKeyMappingService(KeyMappingService keyMappingService) {
		// Optional. Needed only for incremental imports of types without a natural key.
		this.keyMappingService = keyMappingService;
	}

	@Required
	public void setTenantContextService(TenantContextService tenantContextService) {
		this.tenantContextService = tenantContextService;
	}

	/**
	 * Optional. Without it, key generation and dropping fail, and the primary key check falls back
	 * to the standard key flag.
	 */
	public void setPersistenceConfiguration(PersistenceConfiguration persistenceConfiguration) {
		this.persistenceConfiguration = persistenceConfiguration;
	}

	@Required
	public void setTypeSystem(TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
	}
	
}
