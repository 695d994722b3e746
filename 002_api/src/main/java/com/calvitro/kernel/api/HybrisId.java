package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * <p>
 * Uniquely identifies an {@link ManagedObject} inside the hybris Framework.
 * </p>
 * <p>
 * The id is composed by the following fields:
 * <ul>
 * <li><code>String</code> tenant</li>
 * <li><code>String</code> type code</li>
 * <li><code>String</code> key</li>
 * </ul>
 * </p>
 *
 */
public class HybrisId implements Serializable {

    private static final long serialVersionUID = 2166055775878483230L;

    /**
     * Valid parse input: tenant and type code must not contain "|". In the three-part form the key
     * may contain it, because everything after the second separator is the key.
     */
    private static final String SEPARATOR = "|";

    private final String tenant;
    private final String typeCode;
    private final String key;

    /**
     * Creates a new identifier inside a specific tenant, of a specific type, and with a unique key inside the tenant and the type.
     *
     * @param tenant
     *            The tenant where this object belongs.
     * @param typeCode
     *            The type of the object
     * @param key
     *            The key (unique inside the tenant and type) of the object
     */
    public HybrisId(final String tenant, final String typeCode, final String key) {
        // Blank means null, empty, or whitespace only, as decided by Character.isWhitespace. All
        // three parts are required.
        if (isBlank(tenant) || isBlank(typeCode) || isBlank(key)) {
            throw new IllegalArgumentException();
        }
        this.tenant = tenant;
        this.key = key;
        this.typeCode = typeCode;
    }

    /**
     * Gets the type of the object identified. As defined in the Hybris Data Model
     *
     * @return The type code of the object
     */
    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Gets the key of the object identified.
     *
     * @return The key of the object
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the tenant of the object identified.
     *
     * @return The tenant
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Parses an identifier in the form "Tenant|Typecode|value".
     *
     * @param value
     *            the serialized identifier
     * @return a fully constructed {@link HybrisId}, or <code>null</code> if value is <code>null</code>
     */
    public static HybrisId valueOf(final String value) {
        // A null value gives null. An empty string fails the separator check below and throws.
        if (value == null) {
            return null;
        }

        int separatorIdx1 = value.indexOf(SEPARATOR);
        // An index of -1 means there is no separator, and 0 means an empty tenant. A separator as
        // the last character means nothing follows it.
        if ((separatorIdx1 <= 0) || (separatorIdx1 == value.length() - 1)) {
            throw new IllegalArgumentException("Could not deserialize " + value);
        }
        // Example: "t1|Product|a|b" gives tenant "t1", type "Product" and key "a|b". An empty type
        // code such as "t1||k" passes this check but is rejected by the constructor.
        final int separatorIdx2 = value.indexOf(SEPARATOR, separatorIdx1 + 1);
        if ((separatorIdx2 <= 0) || (separatorIdx2 == value.length() - 1)) {
            throw new IllegalArgumentException("Could not deserialize \"" + value + "\"");
        }
        final String tenant = value.substring(0, separatorIdx1);
        final String typeCode = value.substring(separatorIdx1 + 1, separatorIdx2);
        final String key = value.substring(separatorIdx2 + 1);
        return new HybrisId(tenant, typeCode, key);
    }

    /**
     * Convenience method for constructing {@link HybrisId} from an identifier "Typecode|value" and the tenant of the resulting HybrisId
     *
     * @param value
     *            Identifier of the object in the form "Typecode|value"
     * @param tenantId
     *            Tenant of the object
     * @return a fully constructed {@link HybrisId}
     */
    public static HybrisId valueOf(final String value, final String tenantId) {
        if (value == null) {
            return null;
        }

        // Two-part form. The tenant comes only from tenantId, and a blank tenantId makes the
        // constructor throw.
        int separatorIdx1 = value.indexOf(SEPARATOR);
        if ((separatorIdx1 <= 0) || (separatorIdx1 == value.length() - 1)) {
            throw new IllegalArgumentException("Could not deserialize \"" + value + "\" given tenantId: \"" + tenantId + "\"");
        }

        // Any second separator is rejected, so keys containing "|" cannot be parsed here.
        final int separatorIdx2 = value.indexOf(SEPARATOR, separatorIdx1 + 1);
        if (separatorIdx2 >= 0) {
            throw new IllegalArgumentException("Could not deserialize \"" + value + "\" given tenantId: \"" + tenantId + "\"");
        }

        return new HybrisId(tenantId, value.substring(0, separatorIdx1), value.substring(separatorIdx1 + 1));
    }

    /**
     * Convenience method for constructing {@link HybrisId} from a value ID with no type information and the type code of the resulting HybrisId and optional check-type-code
     *
     * @param value
     *            Identifier of the object or identifier "Typecode|value" or "Tenant|Typecode|value"
     * @param typeCode
     *            optional check type or null
     * @param tenantId
     *            tenant of the object
     * @return a fully constructed {@link HybrisId}
     *
     */
    public static HybrisId valueOf(final String value, final String typeCode, final String tenantId) {
        // Unlike the one-argument form, an empty string returns null here instead of throwing.
        if ((value == null) || value.isEmpty()) {
            return null;
        }

        int separatorIdx1 = value.indexOf(SEPARATOR);
        // The whole value becomes the key. In this case typeCode must not be blank, or the
        // constructor throws.
        if (separatorIdx1 < 0) {
            // no type information
            return new HybrisId(tenantId, typeCode, value);
        }

        final int separatorIdx2 = value.indexOf(SEPARATOR, separatorIdx1 + 1);
        if (separatorIdx2 < 0) {
            // type information present
            String keyType = value.substring(0, separatorIdx1);
            String key = value.substring(separatorIdx1 + 1);
            // With one separator, tenantId is used as given and is not compared with anything.
            if (typeCode != null && !typeCode.equals(keyType)) {
                throw new IllegalArgumentException("Type code different than expected " + keyType + " <> " + typeCode);
            }
            return new HybrisId(tenantId, keyType, key);
        }
        // tenant and type information present
        String keyTenant = value.substring(0, separatorIdx1);
        String keyType = value.substring(separatorIdx1 + 1, separatorIdx2);
        String key = value.substring(separatorIdx2 + 1);
        // In the three-part form, tenant and type are each checked only when an expected value is
        // supplied.
        if (typeCode != null && !typeCode.equals(keyType)) {
            throw new IllegalArgumentException("Type code different than expected " + keyType + " <> " + typeCode);
        }

        if (tenantId != null && !tenantId.equals(keyTenant)) {
            throw new IllegalArgumentException("Tenant different than expected " + keyTenant + " <> " + tenantId);
        }

        return new HybrisId(keyTenant, keyType, key);
    }

    /**
     * Produces "tenant|type|key", which valueOf(String) parses back when tenant and type contain
     * no "|".
     */
    @Deprecated
    public static String toString(final HybrisId key) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        return key.tenant + SEPARATOR + key.typeCode + SEPARATOR + key.key;
    }

    /**
     *
     * Convenience method for converting {@link HybrisId the key} to a string in the form "TypeCode|value"
     *
     * @param key
     *            to be stringified
     * @return resulting string
     */
    public static String toStingNoTenant(final HybrisId key) {
        // Output is "type|key", which valueOf(value, tenantId) accepts when the key contains no
        // "|".
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }

        return key.typeCode + SEPARATOR + key.key;
    }

    @Override
    public String toString() {
        // The instance form returns the full three-part string.
        return toString(this);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        HybrisId hybrisId = (HybrisId) other;
        // All three fields are non-null because of the constructor, so they are compared without
        // null checks.
        if (!key.equals(hybrisId.key)) {
            return false;
        }
        if (!tenant.equals(hybrisId.tenant)) {
            return false;
        }
        return typeCode.equals(hybrisId.typeCode);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal ids hash equally.
        int result = key.hashCode();
        result = 31 * result + tenant.hashCode();
        result = 31 * result + typeCode.hashCode();
        return result;
    }

    private boolean isBlank(final String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (Character.isWhitespace(str.charAt(i)) == false) {
                return false;
            }
        }
        return true;
    }
}
