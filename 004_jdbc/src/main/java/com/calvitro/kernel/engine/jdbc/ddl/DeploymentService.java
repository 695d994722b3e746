/*
 * Maps the type system's managed object types onto tables and columns: the constructor walks every
 * type once and fills lookup maps from table name to columns, from type code to type, from type
 * code to attributes by name, and from table to indexes, and it also gathers many-to-many,
 * collection and map attributes. Later calls only read these maps, falling back to the type system
 * in a few lookups, and turn attributes into lower-cased column names, optionally prefixed with a
 * table alias or suffixed with a value-type member. Indexes include a generated unique index over
 * each type's natural primary key.
 */
package com.calvitro.kernel.engine.jdbc.ddl;

import com.google.common.base.Preconditions;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.criteria.CriteriaAttributeHelper;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Index;
import com.calvitro.kernel.typesystem.model.IndexAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;

public class DeploymentService {

    /**
     * Fixed table and column names; the tenant and type code column getters below return these for
     * any type code.
     */
    public final static String TYPECODE_COLUMN_NAME = "typecode";

    public final static String TENANT_COLUMN_NAME = "tenant";

    public final static String SRCREL_COLUMN_NAME = "srcid";

    public final static String DESTREL_COLUMN_NAME = "destid";

    public final static String META_DATA_TABLE_NAME = "hybris_meta_data";

    public final static String TYPECODES_TABLE_NAME = "hybris_type_codes";

    public final static String TENANT_TABLE_NAME = "hybris_tenants";

    public final static String ENGINE_METADATA_TABLE = "hybris_engine_properties";

    public final static String SEQUENCE_TABLE_NAME = "hybris_sequences";

    public final static String SEQUENCE_NAME = "name";

    public final static String SEQUENCE_VALUE = "value";

    public final static String VERSION_ID_COLUMN_NAME = "version_id";

    public final static String DOMAIN_CONTENT_COLUMN_NAME = "domain_content";

    public final static String DOMAIN_NAME_COLUMN_NAME = "domain_name";

    public final static String DOMAIN_HASH_COLUMN_NAME = "domain_hash";

    public final static String SRCID_MAP_COLUMN_NAME = "srcid";

    public final static String KEY_MAP_COLUMN_NAME = "key";

    public final static String VALUE_MAP_COLUMN_NAME = "value";

    public final static String PARENT_TYPE_COLUMN_NAME = "parent_type";

    public final static String ATTRIBUTE_NAME_COLUMN_NAME = "attribute_name";

    public final static String ATTRIBUTE_TYPE_COLUMN_NAME = "attribute_type";

    public final static String SCHEMALESS_META_DATA_TABLE_NAME = "schemaless_metadata";

    public final static String SCHEMALESS_ATTR_COLUMN_NAME = "schemaless_attrs";

    /**
     * Joins an attribute's column to a value-type member or a map prefix to a member, e.g. column
     * "address" and member "city" give "address_city".
     */
    private final static String VALUE_TYPE_SEPARATOR = "_";

    private final static String ALIAS_SEPARATOR = ".";

    private final TypeSystem typeSystem;

    /**
     * Types that share a table share one inner column map, so a column name resolves to the
     * attribute of whichever type put it last.
     */
    private Map<String /* tablename */, Map<String /* columnName */, Attribute>> deploymentMap;

    /**
     * Only types that got a table are entered, so getTableName gives null for skipped types.
     */
    private Map<String, ManagedObjectType> typeMap;

    /**
     * TreeMultimap keeps table names sorted and each table's indexes as a sorted set, so Index
     * values must be mutually comparable and equal indexes collapse into one.
     */
    private SetMultimap<String /* tablename */, Index> indexMap;

    private Map<String /* typeCode */, Map<String /* attrname */, Attribute>> attributeNameMap;

    // additional attributes
    private Collection<Attribute> many2manyAttributes;
    /**
     * These category collections are HashSets filled during the constructor's walk; one attribute
     * may sit in more than one of them.
     */
    private Collection<Attribute> collectionAttributes;
    private final ValueTypeCreator valueTypeCreator;
    private Collection<Attribute> mapAttributes;
    private final CriteriaAttributeHelper criteriaAttributeHelper;

    /**
     * The helpers are created before buildDeploymentMap runs, and any exception thrown there, such
     * as a missing table name or a duplicate column, makes construction fail.
     */
    public DeploymentService(final TypeSystem theTypeSystem) {
        typeSystem = theTypeSystem;
        valueTypeCreator = new ValueTypeCreator(typeSystem);
        criteriaAttributeHelper = new CriteriaAttributeHelper(typeSystem);
        buildDeploymentMap();
    }

    public ValueTypeCreator getValueTypeCreator() {
        return valueTypeCreator;
    }

    public String getTableName(final String typeCode) {
        // Null for a type code that is unknown or was skipped while building the maps
        // (part-of-only, or abstract with no table name).
        return typeMap.get(typeCode) == null ? null : typeMap.get(typeCode).getPersistenceInfo().getName();
    }

    /**
     * Parses the attribute, takes its alias or falls back to the table of the criteria's type,
     * resolves the attribute against the criteria and joins alias and column with a dot, e.g.
     * alias-less attribute persisted as "NAME" on table "products" gives "products.name".
     */
    public String getColumnNameWithAlias(final String attribute, final Criteria criteria) {
        Preconditions.checkArgument(attribute != null);
        Preconditions.checkArgument(criteria != null);
        final String tableName = getTableName(criteria.getTypeCode());
        final CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttr = criteriaAttributeHelper.parse(attribute);
        final String alias = parsedAttr.getAlias() != null ? parsedAttr.getAlias() : tableName;
        final Attribute descriptor = criteriaAttributeHelper.resolveAttribute(parsedAttr, criteria);
        Preconditions.checkArgument(descriptor != null, "Unknown attribute %s for type %s", attribute, criteria.getTypeCode());
        final String columnName;
        // Value-type attributes map to one column per member, so the parsed member name picks the
        // column.
        if (descriptor.isValueType()) {
            columnName = getValueTypeMemberColumnNameForEntity(descriptor, parsedAttr.getValueTypeAttribute());
        } else {
            columnName = getColumnName(descriptor.getEnclosingType().getTypeCode(), descriptor.getName());
        }
        return alias + ALIAS_SEPARATOR + columnName;
    }

    /**
     * Returns the attribute's column plus "_" plus the member's name, e.g. "address" and "city"
     * give "address_city"; an unknown member throws IllegalArgumentException, and a referenced
     * type that is not a ValueType fails the cast with ClassCastException.
     */
    public String getValueTypeMemberColumnNameForEntity(final Attribute attribute, final String valueTypeMemberName) {
        final String persistenceInfoBasedName = getColumnName(attribute);
        final ValueType valueType = (ValueType) (Object) attribute.getReferencedType();
        final Attribute valueTypeAttrDescriptor = valueType.getAttribute(valueTypeMemberName);
        if (valueTypeAttrDescriptor != null) {
            return persistenceInfoBasedName + VALUE_TYPE_SEPARATOR + valueTypeAttrDescriptor.getName();
        }
        throw new IllegalArgumentException("Unknown attributeName " + valueTypeMemberName + " for ValueType " + valueType.getTypeCode());
    }

    /**
     * Rows of a value-type collection use the bare member name as column, with no attribute
     * prefix.
     */
    public String getValueTypeColumnNameForCollection(final ValueType valueType, final String valueTypeMemberName) {
        final Attribute valueTypeAttrDescriptor = valueType.getAttribute(valueTypeMemberName);
        if (valueTypeAttrDescriptor != null) {
            return valueTypeAttrDescriptor.getName();
        }

        throw new IllegalArgumentException("Unknown attributeName " + valueTypeMemberName + " for ValueType " + valueType.getTypeCode());
    }

    /**
     * Prefixes the member column with "key_", e.g. member "city" gives "key_city"; the value
     * variant below uses "value_".
     */
    public String getMapKeyColumnNameForValueType(final ValueType valueType, final String valueTypeMemberName) {
        return KEY_MAP_COLUMN_NAME + VALUE_TYPE_SEPARATOR + getValueTypeColumnNameForCollection(valueType, valueTypeMemberName);
    }

    public String getMapValueColumnNameForValueType(final ValueType valueType, final String valueTypeMemberName) {
        return VALUE_MAP_COLUMN_NAME + VALUE_TYPE_SEPARATOR + getValueTypeColumnNameForCollection(valueType, valueTypeMemberName);
    }

    /**
     * Primitive member classes come back wrapped, e.g. int gives Integer, so the result can type a
     * nullable column value.
     */
    public Class<?> getValueTypeColumnClass(final String typeCode, final String attributeName, final String valueTypeAttributeName) {
        final ValueType valueType = (ValueType) (Object) typeSystem.getManagedObjectType(typeCode).getAttribute(attributeName).getReferencedType();
        final Attribute valueTypeAttrDescriptor = valueType.getAttribute(valueTypeAttributeName);
        if (valueTypeAttrDescriptor != null) {
            return ClassUtils.primitiveToWrapper(valueTypeAttrDescriptor.getClazz());
        }
        throw new IllegalArgumentException("Unknown attributeName " + valueTypeAttributeName + " for ValueType " + valueType.getTypeCode());
    }

    /**
     * Uses the prebuilt attribute map when the type code has one and asks the type system only
     * when it has none; if the map exists but lacks the attribute, there is no fallback and
     * IllegalArgumentException is thrown.
     */
    public String getColumnName(final String typeCode, final String attributeName) {
        final Attribute attrDescriptor = attributeNameMap.get(typeCode) == null
                ? typeSystem.getManagedObjectType(typeCode).getAttribute(attributeName) : attributeNameMap.get(typeCode).get(attributeName);
        if (attrDescriptor != null) {
            return getColumnName(attrDescriptor);
        }
        throw new IllegalArgumentException("Unknown attributeName " + attributeName + " for typeCode " + typeCode);
    }

    public String getIdColumnName(final String typeCode) {
        // The id column is found through the ManagedObject.ID attribute name, like any other
        // attribute.
        return getColumnName(typeCode, ManagedObject.ID.name());
    }

    public String getTypeCodeColumnName(final String typeCode) {
        return TYPECODE_COLUMN_NAME;
    }

    public String getTenantColumnName(final String typeCode) {
        return TENANT_COLUMN_NAME;
    }

    /**
     * Foreign keys are checked first and come out as HybrisId, enums as String, and any other
     * class is wrapped if primitive.
     */
    public Class<?> getColumnJavaClass(final Attribute attribute) {
        if (attribute.isAnyForeignKey()) {
            return HybrisId.class;
        }
        if (attribute.isEnum()) {
            return String.class;
        }
        return ClassUtils.primitiveToWrapper(attribute.getClazz());
    }

    public Class<?> getColumnJavaClass(final String typeCode, final String attributeName) {
        final Attribute attribute = typeSystem.getManagedObjectType(typeCode).getAttribute(attributeName);
        return getColumnJavaClass(attribute);
    }

    /**
     * Returns attribute name for given type code and column name.
     *
     * @param typeCode   type code
     * @param columnName column name
     * @return attribute name
     * @throws IllegalArgumentException if the type has no column map or the column is unknown
     */
    public String getAttributeNameForColumn(final String typeCode, final String columnName) {
        // An unknown type code yields a null table name, the lookup then finds no map and the
        // method throws; because column maps are per table, a column belonging to another type on
        // the same table also resolves.
        final Map<String, Attribute> columnMap = deploymentMap.get(getTableName(typeCode));
        if (columnMap == null) {
            throw new IllegalArgumentException("Cannot retrieve columnMap for type " + typeCode);
        }
        final Attribute attrDescriptor = columnMap.get(columnName);
        if (attrDescriptor != null) {
            return attrDescriptor.getName();
        }
        throw new IllegalArgumentException("Unknown columnName " + columnName + " for typeCode " + typeCode);
    }

    /**
     * Returns map for each table name containing map of column names and their
     * corresponding attributes
     */
    public Map<String, Map<String, Attribute>> getDeploymentMap(final Set<String> typeCodes) {
        // Types without a table are left out, types sharing a table give one entry, and the values
        // are the service's own inner maps.
        final Map<String, Map<String, Attribute>> result = new HashMap<>();
        for (final String typeCode : typeCodes) {
            final String tableName = getTableName(typeCode);
            if (tableName != null) {
                result.put(tableName, deploymentMap.get(tableName));
            }
        }
        return result;
    }

    /**
     * Keeps the attributes whose enclosing type code is in the given set, in a new list on each
     * call.
     */
    private Collection<Attribute> getAttributes(final Set<String> typeCodes, final Collection<Attribute> collection) {
        final List<Attribute> result = new ArrayList<Attribute>();
        for (final Attribute attribute : collection) {
            if (typeCodes.contains(attribute.getEnclosingType().getTypeCode())) {
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * Returns all many2many attributes for all given typeCodes.
     */
    public Collection<Attribute> getMany2ManyAttributes(final Set<String> typeCodes) {
        return getAttributes(typeCodes, many2manyAttributes);
    }

    public Collection<Attribute> getCollectionAttributes(final Set<String> typeCodes) {
        return getAttributes(typeCodes, collectionAttributes);
    }

    public Collection<Attribute> getMapAttributes(final Set<String> typeCodes) {
        return getAttributes(typeCodes, mapAttributes);
    }

    /**
     * Returns all indexes for the given table name.
     */
    public Set<Index> getTableIndexes(final String tableName) {
        // Guava returns an empty set for a table with no indexes rather than null.
        return indexMap.get(tableName);
    }

    /**
     * Returns lowercase column name for given attribute, as defined in its persistence info.
     */
    public String getColumnName(final Attribute attrDescriptor) {
        // Lower-casing uses the default locale; a missing persistence name throws
        // IllegalArgumentException.
        final String columnName = attrDescriptor.getPersistenceInfo().getName();
        if (columnName == null) {
            throw new IllegalArgumentException("Column name for attribute " + attrDescriptor.getName() + " unknown");
        }
        return columnName.toLowerCase();
    }

    /**
     * Every map and collection is created afresh, so the walk below is the only source of their
     * contents.
     */
    private void buildDeploymentMap() {
        deploymentMap = new HashMap<>();
        typeMap = new HashMap<>();
        attributeNameMap = new HashMap<>();
        many2manyAttributes = new HashSet<Attribute>();
        collectionAttributes = new HashSet<Attribute>();
        mapAttributes = new HashSet<>();
        indexMap = (SetMultimap) TreeMultimap.create();
        for (final ManagedObjectType type : typeSystem.getManagedObjectTypes()) {

            if (type.getPersistenceInfo().isPartOfOnly()) {
                // skip types, that are "partOf" other
                continue;
            }
            // Abstract types without a table are skipped silently, while a concrete type without
            // one reaches the exception below.
            if (type.isAbstract() && type.getPersistenceInfo().getName() == null) {
                continue;
            }
            if (type.getPersistenceInfo().getName() == null) {
                throw new IllegalStateException("Type " + type + " nor its supertypes have a deployment defined!");
            }
            final String tableName = type.getPersistenceInfo().getName();
            // Reuses an existing column map so that several types can deploy into the same table.
            Map<String /* columnName */, Attribute> colMap = deploymentMap.get(tableName);
            if (colMap == null) {
                colMap = new HashMap<>();
                deploymentMap.put(tableName, colMap);
            }
            Map<String /* attrname */, Attribute> propMap = attributeNameMap.get(type.getTypeCode());
            if (propMap == null) {
                propMap = new HashMap<>();
                attributeNameMap.put(type.getTypeCode(), propMap);
            }
            retrieveAttributes(type, colMap, propMap);
            typeMap.put(type.getTypeCode(), type);
            Collection<Index> indexes;
            // A copy of the declared indexes is taken before adding the key index, so the type's
            // persistence info is not changed; e.g. table "product" gets a unique index
            // "AK_product" over the key attributes in key order.
            if (!type.getNaturalPrimaryKey().isEmpty()) {
                indexes = new HashSet<>(type.getPersistenceInfo().getIndexes());
                final List<IndexAttribute> indexAttr = new ArrayList<>();
                for (final Attribute keyAttr : type.getNaturalPrimaryKey()) {
                    indexAttr.add(new IndexAttribute(keyAttr));
                }

                indexes.add(new Index("AK_" + type.getPersistenceInfo().getName(), true, indexAttr, type.getTypeCode()));
            } else {
                indexes = type.getPersistenceInfo().getIndexes();
            }

            indexMap.putAll(tableName, indexes);
        }
    }

    private void retrieveAttributes(final ManagedObjectType type, final Map<String /* columnName */, Attribute> colMap,
                                    final Map<String /* attrName */, Attribute> propMap) {
        // Column names are checked for duplicates within one type only, since this set is new for
        // each call.
        final Set<String> attributes = new HashSet<>();
        for (final Attribute attrDescriptor : type.getAttributes()) {
            final String columnName = getColumnName(attrDescriptor);
            if (attrDescriptor.isOwnedM2NRelation()) {
                many2manyAttributes.add(attrDescriptor);
            }
            if (attrDescriptor.isPureCollection()) {
                collectionAttributes.add(attrDescriptor);
            }
            if (attrDescriptor.isMap()) {
                mapAttributes.add(attrDescriptor);
            }
            if (!attributes.add(columnName)) {
                throw new IllegalArgumentException("Duplicate columnName " + columnName + " for type " + type.getTypeCode());
            }
            colMap.put(columnName, attrDescriptor);
            propMap.put(attrDescriptor.getName(), attrDescriptor);
        }
    }
}
