package com.calvitro.kernel.persistence.metadata.impl;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceEngine;
import com.calvitro.kernel.persistence.config.PersistenceConfiguration;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.persistence.metadata.MetadataProvider;
import com.calvitro.kernel.persistence.metadata.YSchemalessAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.CollectionUtils;

/**
 * Default implementation of {@link MetadataProvider}
 */
public class DefaultMetadataProvider implements MetadataProvider {

    private PersistenceConfiguration persistenceConfiguration;
    private TenantContextService tenantContextService;

    private static final Logger log = LoggerFactory.getLogger(DefaultMetadataProvider.class);

    @Override
    public MetadataProvider.MetadataDefinition getMetadataDefinition(final String parentType, final String propertyName) {
        // The engine is chosen by the YSchemalessAttribute type code, not by parentType, so every
        // lookup goes to the same engine.
        final PersistenceEngine persistenceEngine = persistenceConfiguration.getEngineForTypeCode(YSchemalessAttribute.class.getSimpleName());
        final Criteria criteria = criteriaForGetMetadataDefinition(parentType, propertyName);
        if (log.isTraceEnabled()) {
            log.trace("Getting metadata definition with criteria [{}]", criteria.toString());
        }
        final List<EntityRecord> result = persistenceEngine.search(criteria, searchAttributes(), null, null);
        // Returns null when nothing matches. If several records match, only the first is used, in
        // whatever order the engine returns them.
        if (CollectionUtils.isEmpty(result)) {
            return null;
        } else {
            return convertToMetadataDefinition(result.get(0));
        }
    }

    /**
     * Criteria for Schema retrieval
     *
     * @param parentType   parent type
     * @param propertyName property name
     * @return the search criteria
     */
    private Criteria criteriaForGetMetadataDefinition(final String parentType, final String propertyName) {
        // Scoped to the current tenant, so the same parent type and name can yield different
        // definitions in different tenants.
        final CriteriaQueryBuilder cqb = new CriteriaQueryBuilder(YSchemalessAttribute.class.getSimpleName(), tenantContextService.getCurrentTenant());
        // Both restrictions are equality tests joined with and, so parent type code and name must
        // both match exactly.
        cqb.where((CriteriaExpression)RawRestrictions.eq(YSchemalessAttribute.PARENTTYPECODE.name(), parentType)).and((CriteriaExpression)RawRestrictions.eq(YSchemalessAttribute.NAME.name(), propertyName));
        return cqb.getCriteria();
    }

    /**
     * Returns the names of the fields that are read from the YSchemalessAttribute
     */
    private Set<String> searchAttributes() {
        // Only these four attributes are fetched; convertToMetadataDefinition reads nothing else.
        final Set<String> attributes = new HashSet<>();
        attributes.add(YSchemalessAttribute.PARENTTYPECODE.name());
        attributes.add(YSchemalessAttribute.NAME.name());
        attributes.add(YSchemalessAttribute.TYPE.name());
        attributes.add(YSchemalessAttribute.LOCALIZED.name());
        return attributes;
    }

    /**
     * Extracts the relevant information from the given entity record and builds a MetadataDefinition object.
     */
    private MetadataProvider.MetadataDefinition convertToMetadataDefinition(final EntityRecord entityRecord) {
        // The casts require String for PARENTTYPECODE, NAME and TYPE and Boolean for LOCALIZED.
        // Any other stored type throws ClassCastException.
        final String parentTypeCode = (String)entityRecord.getAttribute(YSchemalessAttribute.PARENTTYPECODE.name());
        final String name = (String)entityRecord.getAttribute(YSchemalessAttribute.NAME.name());
        final String type = (String)entityRecord.getAttribute(YSchemalessAttribute.TYPE.name());
        final Class<?> propertyType = getPropertyType(parentTypeCode, name, type);
        final Boolean localized = (Boolean)entityRecord.getAttribute(YSchemalessAttribute.LOCALIZED.name());
        return new DefaultMetadataDefinition(parentTypeCode, name, propertyType, Boolean.TRUE.equals(localized));
    }

    /**
     * Gets the property type for the attribute specified by the type entity attribute of the specified YSchemalessAttribute.
     * Throws an IllegalArgumentException if the class for the attribute is not found.
     */
    private Class<?> getPropertyType(final String parentType, final String propertyName, final String type) {
        try {
            // TYPE must be a fully qualified class name visible to this class loader. A missing
            // class is rethrown as IllegalArgumentException naming parent.property, with the
            // original cause kept.
            return Class.forName(type);
        } catch (final ClassNotFoundException cnfe) {
            throw new IllegalArgumentException("Class not found for schemaless attribute " + parentType + "." + propertyName + " of type: " + type, cnfe);
        }
    }

    /**
     * Sets the persistence configuration.
     *
     * @param persistenceConfiguration the persistence configuration to set
     */
    @Required
    public void setPersistenceConfiguration(final PersistenceConfiguration persistenceConfiguration) {
        this.persistenceConfiguration = persistenceConfiguration;
    }

    /**
     * Sets the tenant context service.
     *
     * @param tenantContextService the tenant context service to set
     */
    @Required
    public void setTenantContextService(final TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }
}
