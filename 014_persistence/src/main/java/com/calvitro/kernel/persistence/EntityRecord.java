/*
 * Carries one entity's tenant, type code, optional HybrisId and attribute values between
 * persistence layers. Every constructor hands off to the five-argument one, which by default wraps
 * the values in a RecursivelyUnmodifiableMap. Passing unmodifiable=false keeps the caller's map as
 * given, so later edits to that map show through. When an id is present, it supplies the tenant
 * instead of the stored tenant field.
 */
package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.utils.RecursivelyUnmodifiableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

/**
 * Used for passing data around.
 */
@Immutable
public class EntityRecord implements Serializable {

    private static final long serialVersionUID = -8645759273686755682L;
    private final String typeCode;
    private final String tenant;
    private final HybrisId hybrisId;
    /**
     * Maps attribute name to value; when built with unmodifiable=false this is the caller's own
     * map and may be null.
     */
    private final Map<String, Object> valuesMap;

    public EntityRecord(final String tenant, final String typeCode) {
        this(tenant, typeCode, null, null);
    }

    public EntityRecord(final String tenant, final String typeCode, final Map<String, ?> valuesMap) {
        this(tenant, typeCode, valuesMap, true);
    }

    public EntityRecord(final String tenant, final String typeCode, final Map<String, ?> valuesMap, final boolean unmodifiable) {
        this(tenant, typeCode, null, valuesMap, unmodifiable);
    }

    /**
     * Does not verify sameness between hybrisId attributes and valuesMap
     * 
     * @see HybrisId#getKey()
     * @see HybrisId#getTypeCode()
     * @see HybrisId#getTenant()
     */
    public EntityRecord(final String tenant, final String typeCode, final HybrisId hybrisId, final Map<String, ?> valuesMap) {
        this(tenant, typeCode, hybrisId, valuesMap, true);
    }

    /**
     * Does not verify sameness between hybrisId attributes and valuesMap
     * 
     * @see HybrisId#getKey()
     * @see HybrisId#getTypeCode()
     * @see HybrisId#getTenant()
     */
    @SuppressWarnings("unchecked")
    public EntityRecord(final String tenant, final String typeCode, final HybrisId hybrisId, final Map<String, ?> valuesMap, final boolean unmodifiable) {
        this.tenant = tenant;
        this.typeCode = typeCode;
        this.hybrisId = hybrisId;
        if (unmodifiable) {
            this.valuesMap = new RecursivelyUnmodifiableMap((Map<String, Object>) valuesMap);
        } else {
            // No copy is made here, so the record shares this map with the caller.
            this.valuesMap = (Map<String, Object>) valuesMap;
        }
    }

    public EntityRecord(final HybrisId hybrisId, final Map<String, ?> valuesMap) {
        // Tenant and type code are read from the id, so a null id fails here with a
        // NullPointerException.
        this(hybrisId.getTenant(), hybrisId.getTypeCode(), hybrisId, valuesMap, true);
    }

    public EntityRecord(final HybrisId hybrisId, final Map<String, ?> valuesMap, final boolean unmodifiable) {
        this(hybrisId.getTenant(), hybrisId.getTypeCode(), hybrisId, valuesMap, unmodifiable);
    }

    public HybrisId getHybrisId() {
        return hybrisId;
    }

    public String getKey() {
        // Returns null when the record was built without an id.
        return hybrisId != null ? hybrisId.getKey() : null;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getTenant() {
        // The id's tenant wins; when an id is present, this getter ignores the tenant passed to
        // the constructor.
        return getHybrisId() == null ? tenant : getHybrisId().getTenant();
    }

    public Set<String> getAttributeNames() {
        return valuesMap.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(final String attributeName) {
        // Unchecked cast to the caller's expected type: a mismatch surfaces as a
        // ClassCastException where the result is assigned, and a missing attribute yields null.
        return (T) valuesMap.get(attributeName);
    }

    public Map<String, Object> getValuesMap() {
        return valuesMap;
    }

    public boolean containsAttribute(final String attributeName) {
        return valuesMap.containsKey(attributeName);
    }

    @Override
    public String toString() {
        return "EntityRecord [" + hybrisId + ", " + tenant + ", " + typeCode + ", " + (valuesMap == null ? "NULL" : valuesMap.toString()) + "]";
    }

}
