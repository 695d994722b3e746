/*
 * Builds SQL statement strings with JDBC "?" placeholders for entity rows, localized key-value
 * tables, property tables, collection and map join tables, value-type collections, and a set of
 * fixed system tables (tenants, domain XML, type codes, sequences, engine properties, schemaless
 * metadata). Every table and column name goes through escape, which wraps it in the delimiter held
 * by the instance, so setDelimiter has to be called before any builder is used. Most builders only
 * return SQL, and the caller binds values in the column order the SQL names. The localized and
 * property selects also append bind values to a caller-supplied jdbcParameters list, in the same
 * order as the placeholders they write after the leading id placeholder.
 */
package com.calvitro.kernel.engine.jdbc.util;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.LocalizedDeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.PropertyDeploymentService;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * SQL statement builder
 */
public class SqlBuilder {

    /**
     * Separator placed between escaped columns and between placeholders in generated lists. It is
     * separate from the delimiter field, which quotes identifiers.
     */
    private static final String DELIMITER = ",";
    /**
     * Quote string written on both sides of every escaped identifier. It is shared by all builders
     * of this instance and is read on every escape call, so changing it changes all later output.
     */
    private String delimiter;

    /**
     * Puts the identifier unchanged between two copies of delimiter. For example, with delimiter
     * set to a double quote, escape("srcid") yields "srcid" in double quotes.
     */
    public String escape(final String identifier) {
        return delimiter + identifier + delimiter;
    }

    /**
     * Base delete for the localized key-value table that matches one object id in the hybrisId
     * column. The two-argument overload extends it with more conditions.
     */
    String getLocalizedDelete(final LocalizedDeploymentService localizedDeploymentService) {
        return "DELETE FROM " + escape(localizedDeploymentService.getLocalizedKeyValueTableName()) + " WHERE "
                + escape("hybrisId") + " = ?";
    }

    /**
     * Adds an attributeName condition, then one (loc_language, loc_country, loc_variant) group per
     * locale key of the attribute's value map. Only the number of locales is used here, and the
     * caller binds the id, the attribute name, then three values per locale. For example, two
     * locales give "... AND ((language = ? AND country = ? AND variant = ?) OR (...))", which has
     * eight placeholders in all. Each group always names all three columns, unlike the select
     * path, which leaves out empty parts.
     */
    public String getLocalizedDelete(final LocalizedDeploymentService localizedDeploymentService,
            final LocalizedAttributeValueColumnHolder localizedAttribute) {
        final StringBuilder sqlBuilder = new StringBuilder(getLocalizedDelete(localizedDeploymentService));

        sqlBuilder.append(" AND ").append(escape("attributeName")).append(" = ?");

        // Unchecked cast. Only the Map type is checked at run time, so a value that is not a Map
        // throws ClassCastException here.
        final Map<Locale, Object> attributeValue = (Map<Locale, Object>) localizedAttribute.getAttributeValue();
        final Set<Locale> locales = attributeValue.keySet();
        // With an empty map no locale clause is added, so the statement removes every locale row
        // of that attribute for the id.
        if (!locales.isEmpty()) {
            sqlBuilder.append(" AND ").append("(");
            for (int i = 0; i < locales.size(); i++) {
                sqlBuilder.append("(");
                sqlBuilder.append(escape("loc_language")).append(" = ?").append(" AND ");
                sqlBuilder.append(escape("loc_country")).append(" = ?").append(" AND ");
                sqlBuilder.append(escape("loc_variant")).append(" = ?");
                sqlBuilder.append(")");

                // The OR goes between groups only, so none follows the last group.
                if (i < locales.size() - 1) {
                    sqlBuilder.append(" OR ");
                }
            }
            sqlBuilder.append(")");
        }
        return sqlBuilder.toString();
    }

    public String getLocalizedInsert(final LocalizedDeploymentService localizedDeploymentService) {
        // The column list is escaped and comma-joined from the deployment service, while the
        // VALUES list is copied verbatim from getColumnValuesJdbcParamList. The two must describe
        // the same number of columns, in the same order.
        return new StringBuilder().append("INSERT INTO ")
                .append(escape(localizedDeploymentService.getLocalizedKeyValueTableName())).append("(")
                .append(EscapeUtils.escapeList(localizedDeploymentService.getColumnNameList(), DELIMITER, delimiter)).append(")")
                .append(" VALUES ").append("(").append(localizedDeploymentService.getColumnValuesJdbcParamList())
                .append(")").toString();
    }

    /**
     * Selects the localized rows of one object. The caller binds the id to the first placeholder.
     * This method then adds locale values and, after them, attribute names to jdbcParameters,
     * which matches the order in which their placeholders appear in the SQL.
     */
    public String getLocalizedSelect(final LocalizedDeploymentService localizedDeploymentService,
            final Collection<String> languages, final List<String> localizedAttributes, final List<String> jdbcParameters) {

        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");

        builder.append(EscapeUtils.escapeList(localizedDeploymentService.getColumnNameList(), DELIMITER, delimiter));

        builder.append(" FROM ");
        builder.append(escape(localizedDeploymentService.getLocalizedKeyValueTableName()));

        builder.append(" WHERE ");

        builder.append(escape(localizedDeploymentService.getIdColumnName()));
        builder.append(" = ?");

        // Null or empty languages give an empty string, and then no locale filter is added.
        final String localeQueryString = buildLocaleQueryString(languages, jdbcParameters);
        if (!localeQueryString.isEmpty()) {
            builder.append(" AND ");
            builder.append("(");
            builder.append(localeQueryString);
            builder.append(")");
        }

        // This is appended after the locale clause, so its parameters land after the locale
        // parameters in jdbcParameters.
        builder.append(getLocAttributeNamesClause(localizedAttributes, jdbcParameters));
        return builder.toString();
    }

    /**
     * Writes one "?" per attribute name and adds that name to jdbcParameters in the same pass,
     * which keeps placeholders and values aligned. For example, ["a","b"] gives ' AND
     * "attributeName" IN (?, ?)' and adds "a" and "b". An empty list returns an empty builder, so
     * no filter is added.
     */
    private StringBuilder getLocAttributeNamesClause(final List<String> localizedAttributes, final List<String> jdbcParameters) {
        final StringBuilder locAttr = new StringBuilder();
        if (!localizedAttributes.isEmpty()) {
            for (final String string : localizedAttributes) {
                // The first name opens the clause, and later names only add the separator.
                if (locAttr.length() == 0) {
                    locAttr.append(" AND ").append(escape("attributeName")).append(" IN ").append("(");
                } else {
                    locAttr.append(", ");
                }
                locAttr.append("?");
                jdbcParameters.add(string);
            }
            locAttr.append(")");
        }
        return locAttr;
    }

    /**
     * ORs one parenthesised group per language string. Each string goes to the one-argument Locale
     * constructor, which makes the whole string the language (lowercased) with empty country and
     * variant, so each group holds only the loc_language condition. For example, ["en","de"] gives
     * ("loc_language" = ?) OR ("loc_language" = ?) and adds "en" and "de".
     */
    private String buildLocaleQueryString(final Collection<String> languages,
            final List<String> jdbcParameters) {

        final StringBuilder result = new StringBuilder();
        if (CollectionUtils.isNotEmpty(languages)) {

            for (final String string : languages) {
                if (result.length() > 0) {
                    result.append(" OR ");
                }
                result.append("(");
                provideCriteriaForLocale(result, new Locale(string), jdbcParameters);
                result.append(")");
            }
        }
        return result.toString();
    }

    /**
     * Appends conditions and their values in lockstep. Country is used only when language is
     * present, and variant only when country is present. An empty language appends nothing to
     * either the SQL or the parameter list.
     */
    private void provideCriteriaForLocale(final StringBuilder result, final Locale locale, final List<String> jdbcParameters) {
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        final String variant = locale.getVariant();

        if (!StringUtils.isEmpty(language)) {
            // language first, then country and variant only where present
            result.append(escape("loc_language")).append(" = ?");
            jdbcParameters.add(language);
            if (StringUtils.isNotEmpty(country)) {
                result.append(" AND ");
                result.append(escape("loc_country")).append(" = ?");
                jdbcParameters.add(country);
                if (StringUtils.isNotEmpty(variant)) {
                    result.append(" AND ");
                    result.append(escape("loc_variant")).append(" = ?");
                    jdbcParameters.add(variant);
                }
            }
        }
    }

    /**
     * Same select without the schemaless_attrs column.
     */
    public String getSelect(final String tableName, final String idColumnName, final List<String> entityRowAttributes) {
        return getSelect(tableName, idColumnName, entityRowAttributes, false);
    }

    /**
     * Columns come out as the id, then the attributes in list order, then optionally
     * schemaless_attrs. With n attributes, result-set index 1 is the id, 2 to n+1 are the
     * attributes, and n+2 is the blob. For example, ("t","id",["name"],true) gives SELECT "id",
     * "name", "schemaless_attrs" FROM "t" WHERE "id" = ?.
     */
    public String getSelect(final String tableName, final String idColumnName, final List<String> entityRowAttributes,
            final boolean includeSchemalessAttrsBLOB) {
        final StringBuilder entityRowSelectSqlBuilder = new StringBuilder();
        entityRowSelectSqlBuilder.append("SELECT ");
        entityRowSelectSqlBuilder.append(escape(idColumnName));
        // A null or empty attribute list selects only the id column.
        if (CollectionUtils.isNotEmpty(entityRowAttributes)) {
            for (final String attribute : entityRowAttributes) {
                entityRowSelectSqlBuilder.append(", ");
                entityRowSelectSqlBuilder.append(escape(attribute));
            }

        }
        if (includeSchemalessAttrsBLOB) {
            entityRowSelectSqlBuilder.append(", ");
            entityRowSelectSqlBuilder.append(escape("schemaless_attrs"));
        }
        entityRowSelectSqlBuilder.append(" FROM ");
        entityRowSelectSqlBuilder.append(escape(tableName));
        entityRowSelectSqlBuilder.append(" WHERE ");
        entityRowSelectSqlBuilder.append(escape(idColumnName));
        entityRowSelectSqlBuilder.append(" = ?");
        return entityRowSelectSqlBuilder.toString();
    }

    /**
     * One-placeholder delete that matches a single column. Several collection and map deletes are
     * built on it.
     */
    public String buildDeleteWhereStatement(final String table, final String attribute) {
        return "DELETE FROM " + escape(table) + " WHERE " + escape(attribute) + " = ?";
    }

    /**
     * No WHERE clause, so every row of the table is removed.
     */
    public String buildDeleteStatement(final String table) {
        return "DELETE FROM " + escape(table);
    }

    /**
     * The select argument is escaped as one identifier, so it must be a single column name.
     */
    public String buildSelectWhereStatement(final String select, final String table, final String attribute) {
        return "SELECT " + escape(select) + " FROM " + escape(table) + " WHERE " + escape(attribute) + " = ?";
    }

    /**
     * Wraps the given query as a derived table named count_query and counts its rows. The query
     * text is inserted verbatim, so its own placeholders keep their order and are bound as before.
     */
    public String buildCountForQueryStatement(final String query) {
        return new StringBuilder().append("SELECT ").append("COUNT(*)").append(" FROM ").append("(")
                .append(query).append(")").append(escape("count_query")).toString();
    }

// MAP ATTRIBUTE SQL BUILDER

    public String getMapDelete(final Attribute attr) {
        // Removes all map entries of one owner, matched by srcid in the attribute's own table.
        return buildDeleteWhereStatement(attr.getPersistenceInfo().getName(), "srcid");
    }


    // SQL BUILDERS FOR JOIN TABLES TO IMPLEMENT COLLECTIONS


    public String getCollectionElementDelete(final Attribute attr) {
        // The attribute is treated as inverse only when it has a relation end and this side is not
        // the owner, so pure collections use destid. For an owner, this gives WHERE srcid = ? AND
        // destid = ? on the attribute's own table. For the inverse side, it gives WHERE destid = ?
        // AND srcid = ? on the counterpart's table. In both cases the caller binds this object's
        // id first and the element id second.
        final boolean inverse = attr.getRelationEnd() != null && !attr.getRelationEnd().isOwner();
        return getCollectionDelete(attr) + " AND " + escape(inverse ? "srcid" : "destid") + " = ?";
    }

    public String getCollectionDelete(final Attribute attr) {
        String sql = null;
        // Pure collections always live in the attribute's own table, keyed by srcid. Other
        // attributes must have a relation end, because the next branch dereferences it.
        if (attr.isPureCollection()) {
            sql = buildDeleteWhereStatement(attr.getPersistenceInfo().getName(), "srcid");
        } else {
            // either 1-N/M-1 or M-N table exist
            String tableName = null;
            String columnName = null;
            if (attr.getRelationEnd().isOwner()) { // this side has to delete only our side
                // The owner side stores rows in its own table, with this object in srcid.
                tableName = attr.getPersistenceInfo().getName();
                columnName = "srcid";
            } else {
                // other side has to delete other side of the join-table
                tableName = attr.getRelationEnd().getCounterPart().getPersistenceInfo().getName();
                columnName = "destid";
            }
            sql = buildDeleteWhereStatement(tableName, columnName);
        }
        return sql;
    }

    public String getMapInsert(Attribute attr, DeploymentService deploymentService) {
        // Column list is tenant, srcid, the key columns, then the value columns, with one
        // placeholder each. For example, an atomic key and an atomic value give (tenant, srcid,
        // key, value) VALUES (?, ?, ?, ?). The cast requires attr to be a MapAttribute.
        final MapAttribute mapAttribute = (MapAttribute) attr;
        List<String> keyColumns = getMapKeyColumnsList(mapAttribute.getKeyReference(), deploymentService);
        List<String> valueColumns = getMapValueColumnsList(mapAttribute.getValueReference(), deploymentService);

        StringBuilder parametersBuilder = new StringBuilder();
        // The two leading placeholders belong to tenant and srcid. Each key and value column adds
        // one more below.
        parametersBuilder.append("?");
        parametersBuilder.append(", ");
        parametersBuilder.append("?");

        StringBuilder keyColumnsBuilder = new StringBuilder();
        StringBuilder valueColumnsBuilder = new StringBuilder();

        for (String keyColumn : keyColumns) {
            keyColumnsBuilder.append(escape(keyColumn));
            keyColumnsBuilder.append(", ");
            parametersBuilder.append(", ");
            parametersBuilder.append("?");
        }

        // Strips the trailing ", ". This expects at least one key column, since an empty list
        // would make the start index negative and delete would throw.
        keyColumnsBuilder.delete(keyColumnsBuilder.length() - 2, keyColumnsBuilder.length());

        for (String valueColumn : valueColumns) {
            valueColumnsBuilder.append(escape(valueColumn));
            valueColumnsBuilder.append(", ");
            parametersBuilder.append(", ");
            parametersBuilder.append("?");
        }

        valueColumnsBuilder.delete(valueColumnsBuilder.length() - 2, valueColumnsBuilder.length());

        return new StringBuilder().append("INSERT INTO ").append(escape(attr.getPersistenceInfo().getName())).append("(")
                .append(escape("tenant")).append(", ").append(escape("srcid")).append(", ")
                .append(keyColumnsBuilder).append(", ").append(valueColumnsBuilder).append(")").append(" ")
                .append(" VALUES ").append("(").append(parametersBuilder).append(")").append(" ").toString();
    }

    /**
     * A value-type key maps to one column per member, named by the deployment service, in
     * getAttributes order. Any other key type uses a single column named key. Insert and select
     * both use this list, so their column orders agree.
     */
    private List<String> getMapKeyColumnsList(AbstractTypeSystemType typeOfKey, DeploymentService deploymentService) {
        List<String> result = new ArrayList<>();
        if (typeOfKey instanceof ValueType) {
            final ValueType valueType = (ValueType) typeOfKey;
            for (final Attribute member : valueType.getAttributes()) {
                result.add(deploymentService.getMapKeyColumnNameForValueType(valueType, member.getName()));
            }
        } else { // AtomicType
            result.add("key");
        }
        return result;
    }

    /**
     * Same scheme as the key columns: one column per value-type member, or a single value column
     * otherwise.
     */
    private List<String> getMapValueColumnsList(AbstractTypeSystemType typeOfValue, DeploymentService deploymentService) {
        List<String> result = new ArrayList<>();
        if (typeOfValue instanceof ValueType) {
            final ValueType valueType = (ValueType) typeOfValue;
            for (final Attribute member : valueType.getAttributes()) {
                result.add(deploymentService.getMapValueColumnNameForValueType(valueType, member.getName()));
            }
        } else { // AtomicType
            result.add("value");
        }
        return result;
    }

    /**
     * Columns are tenant, srcid, then one column per value-type member, with a placeholder each.
     * For example, three members give five placeholders. A value type with no members still gives
     * a valid (tenant, srcid) VALUES (?, ?).
     */
    public String getValueTypeCollectionInsert(Attribute attribute,
            ValueType valueType, DeploymentService deploymentService) {
        StringBuilder statementBuilder = new StringBuilder();
        StringBuilder valueParamsBuilder = new StringBuilder();

        statementBuilder.append("INSERT INTO ");
        statementBuilder.append(escape(attribute.getPersistenceInfo().getName()));
        statementBuilder.append("(");
        statementBuilder.append(escape("tenant"));
        statementBuilder.append(", ");
        statementBuilder.append(escape("srcid"));

        valueParamsBuilder.append("?");
        valueParamsBuilder.append(", ");
        valueParamsBuilder.append("?");

        for (Attribute valueTypeMember : valueType.getAttributes()) {
            statementBuilder.append(", ");
            statementBuilder.append(escape(deploymentService.getValueTypeColumnNameForCollection(valueType, valueTypeMember.getName())));
            valueParamsBuilder.append(", ").append("?");
        }

        statementBuilder.append(")");
        statementBuilder.append(" VALUES ");
        statementBuilder.append("(");
        statementBuilder.append(valueParamsBuilder.toString());
        statementBuilder.append(")");

        return statementBuilder.toString();
    }

    /**
     * Every variant has three placeholders, and the caller binds tenant, this object's id, then
     * the element id.
     */
    public String getCollectionInsert(final Attribute attr) {
        String sql = null;
        if (attr.isPureCollection()) {
            sql = new StringBuilder().append("INSERT INTO ")
                    .append(escape(attr.getPersistenceInfo().getName())).append("(").append(escape("tenant")).append(", ")
                    .append(escape("srcid")).append(", ").append(escape("destid")).append(")").append(" VALUES ")
                    .append("(?,?,?) ").toString();
        } else {
            // either 1-N/M-1 or M-N table exist
            String tableName = null;
            String keyColumnName = null;
            String valueColumnName = null;
            // The owner writes srcid and destid into its own table.
            if (attr.getRelationEnd().isOwner()) { // this side has to insert into own table
                tableName = attr.getPersistenceInfo().getName();
                keyColumnName = "srcid";
                valueColumnName = "destid";
            } else {
                // other side has to insert into other side's table
                tableName = attr.getRelationEnd().getCounterPart().getPersistenceInfo().getName();
                keyColumnName = "destid";
                valueColumnName = "srcid";
            }
            sql =
                    new StringBuilder().append("INSERT INTO ").append(escape(tableName)).append("(")
                            .append(escape("tenant")).append(", ").append(escape(keyColumnName)).append(", ")
                            .append(escape(valueColumnName)).append(")").append(" VALUES ").append("(?,?,?) ")
                            .toString();
        }
        return sql;
    }

    /**
     * Returns table-qualified key and value columns for use in a wider select, for example
     * "tbl"."key", "tbl"."value". addAll changes only the fresh list returned by
     * getMapKeyColumnsList.
     */
    public String getMapSelectColumns(MapAttribute mapAttribute, DeploymentService deploymentService) {
        List<String> columns = getMapKeyColumnsList(mapAttribute.getKeyReference(), deploymentService);
        columns.addAll(getMapValueColumnsList(mapAttribute.getValueReference(), deploymentService));

        StringBuilder columnsBuilder = new StringBuilder();

        for (String column : columns) {
            if (columnsBuilder.length() > 0) {
                columnsBuilder.append(", ");
            }

            columnsBuilder.append(escape(mapAttribute.getPersistenceInfo().getName()));
            columnsBuilder.append(".").append(escape(column));
        }

        return columnsBuilder.toString();
    }

    public String getMapSelect(final Attribute attr, DeploymentService deploymentService) {
        // Selects key columns and then value columns for one srcid. The order matches
        // getMapInsert, so keys start at result index 1 and values follow them.
        final MapAttribute mapAttribute = (MapAttribute) attr;
        List<String> keyColumns = getMapKeyColumnsList(mapAttribute.getKeyReference(), deploymentService);
        List<String> valueColumns = getMapValueColumnsList(mapAttribute.getValueReference(), deploymentService);

        StringBuilder keyColumnsBuilder = new StringBuilder();
        StringBuilder valueColumnsBuilder = new StringBuilder();

        for (String keyColumn : keyColumns) {
            keyColumnsBuilder.append(escape(keyColumn));
            keyColumnsBuilder.append(", ");
        }

        // Trims the trailing ", ". The key list is never empty for atomic keys, but a value type
        // without members would make the start index negative.
        keyColumnsBuilder.delete(keyColumnsBuilder.length() - 2, keyColumnsBuilder.length());

        for (String valueColumn : valueColumns) {
            valueColumnsBuilder.append(escape(valueColumn));
            valueColumnsBuilder.append(", ");
        }

        valueColumnsBuilder.delete(valueColumnsBuilder.length() - 2, valueColumnsBuilder.length());

        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(keyColumnsBuilder).append(", ").append(valueColumnsBuilder)
                .append(" FROM ").append(escape(attr.getPersistenceInfo().getName()))
                .append(" WHERE ").append(escape("srcid")).append(" = ?");
        return builder.toString();
    }

    // SQL BUILDERS FOR JOIN TABLES TO IMPLEMENT COLLECTIONS
    String getAllCollectionSelect(final Attribute attr) {
        // Returns every element id in the join table with no filter. getCollectionSelect narrows
        // it to one owner.
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(escape("destid")).append(" FROM ")
                .append(escape(attr.getPersistenceInfo().getName()));
        return builder.toString();
    }

    public String getCollectionSelect(final Attribute attr) {
        final StringBuilder builder = new StringBuilder();
        // Always reads the attribute's own table by srcid. There is no owner or inverse switch
        // here, unlike insert and delete.
        builder.append(getAllCollectionSelect(attr)).append(" WHERE ").append(escape("srcid")).append(" = ?");
        return builder.toString();
    }

    public String getValueTypeCollectionSelect(Attribute attr, ValueType valueType, DeploymentService deploymentService) {
        // Selects one column per value-type member, in the same order and naming as
        // getValueTypeCollectionInsert, for one srcid.
        final StringBuilder statementBuilder = new StringBuilder();

        statementBuilder.append("SELECT ");

        for (Attribute valueTypeMember : valueType.getAttributes()) {
            statementBuilder.append(escape(deploymentService.getValueTypeColumnNameForCollection(valueType, valueTypeMember.getName())));
            statementBuilder.append(", ");
        }

        // Removes the trailing ", ". This expects at least one member, otherwise the start index
        // goes negative and delete throws.
        statementBuilder.delete(statementBuilder.length() - 2, statementBuilder.length());

        statementBuilder.append(" FROM ");
        statementBuilder.append(escape(attr.getPersistenceInfo().getName()));
        statementBuilder.append(" WHERE ");
        statementBuilder.append(escape("srcid"));
        statementBuilder.append(" = ?");

        return statementBuilder.toString();
    }

    /**
     * Select parent ids by child id.
     */
    public String getMany2ManySelectByElementId(final Attribute attr) {
        // Reverse lookup on the join table: given an element id in destid, it returns every srcid
        // that holds it.
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(escape("srcid")).append(" FROM ")
                .append(escape(attr.getPersistenceInfo().getName()))
                .append(" WHERE ").append(escape("destid")).append(" = ?");
        return builder.toString();
    }

    // TENANT SPECIFIC STUFF
    public String getTenantSelect() {
        // Lists every tenant value in hybris_tenants. It has no placeholders.
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(escape("tenant"));
        builder.append(" FROM ").append(escape("hybris_tenants"));
        return builder.toString();
    }

    public String getTenantInsert() {
        final StringBuilder builder = new StringBuilder();
        // Adds one tenant row, and the only placeholder takes the tenant value.
        builder.append("INSERT INTO ").append(escape("hybris_tenants"));
        builder.append("(").append(escape("tenant"));
        builder.append(")").append(" VALUES ").append("(?)");
        return builder.toString();
    }

    public String getTenantDelete() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ").append(escape("hybris_tenants"));
        builder.append(" WHERE ").append(escape("tenant")).append(" =  ?");
        return builder.toString();
    }

    // DOMAIN XML STUFF
    public String getDomainXmlSelect() {
        // Column order is version_id, domain_name, domain_content, domain_hash. The insert uses
        // the same order, so readers and writers use the same indexes.
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(escape("version_id")).append(", ");
        builder.append(escape("domain_name")).append(", ");
        builder.append(escape("domain_content")).append(", ");
        builder.append(escape("domain_hash"));
        builder.append(" FROM ").append(escape("hybris_meta_data"));
        return builder.toString();
    }

    public String getDomainXmlInsert() {
        final StringBuilder builder = new StringBuilder();
        // Four placeholders bound in the column order given here.
        builder.append("INSERT INTO ").append(escape("hybris_meta_data"));
        builder.append("(");
        builder.append(escape("version_id")).append(", ");
        builder.append(escape("domain_name")).append(", ");
        builder.append(escape("domain_content")).append(", ");
        builder.append(escape("domain_hash"));
        builder.append(")").append(" VALUES ").append("(?,?,?,?)");
        return builder.toString();
    }

    public String getDomainXmlDelete() {
        final StringBuilder builder = new StringBuilder();
        // Removes the domain XML rows of one version.
        builder.append("DELETE FROM ").append(escape("hybris_meta_data"));
        builder.append(" WHERE ").append(escape("version_id")).append(" = ?");
        return builder.toString();
    }

    public String getDomainXmlTruncate() {
        final StringBuilder builder = new StringBuilder();
        // No WHERE clause, so all domain XML rows of every version are removed.
        builder.append("DELETE FROM ").append(escape("hybris_meta_data"));
        return builder.toString();
    }

    public String getDomainXmlCountByVersionId() {
        final StringBuilder builder = new StringBuilder();
        // Counts the rows of one version, so a result above zero shows that the version is already
        // stored.
        builder.append("SELECT ").append(" count(").append(escape("version_id")).append(")");
        builder.append(" FROM ").append(escape("hybris_meta_data"));
        builder.append(" WHERE ").append(escape("version_id")).append(" = ?");
        return builder.toString();
    }

    // TYPE CODES STUFF
    public String getTypeCodesSelect() {
        // Reads every version_id and typecode pair, with no filter.
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(escape("version_id")).append(", ");
        builder.append(escape("typecode"));
        builder.append(" FROM ").append(escape("hybris_type_codes"));
        return builder.toString();
    }

    public String getTypeCodesDelete() {
        final StringBuilder builder = new StringBuilder();
        // Removes the type codes of one version only.
        builder.append("DELETE FROM ").append(escape("hybris_type_codes"));
        builder.append(" WHERE ").append(escape("version_id")).append(" = ?");
        return builder.toString();
    }

    public String getTypeCodesTruncate() {
        final StringBuilder builder = new StringBuilder();
        // Removes every type code row, whatever its version.
        builder.append("DELETE FROM ").append(escape("hybris_type_codes"));
        return builder.toString();
    }

    public String getTypeCodesInsert() {
        final StringBuilder builder = new StringBuilder();
        // Two placeholders, bound as version_id then typecode.
        builder.append("INSERT INTO ").append(escape("hybris_type_codes"));
        builder.append("(");
        builder.append(escape("version_id")).append(", ");
        builder.append(escape("typecode"));
        builder.append(")").append(" VALUES ").append("(?,?)");
        return builder.toString();
    }

    public String getTypeCodesCountByVersionId() {
        final StringBuilder builder = new StringBuilder();
        // Counts the type code rows stored under one version.
        builder.append("SELECT ").append(" count(").append(escape("version_id")).append(")");
        builder.append(" FROM ").append(escape("hybris_type_codes"));
        builder.append(" WHERE ").append(escape("version_id")).append(" = ?");
        return builder.toString();
    }

    public void setDelimiter(final String delimiter) {
        // Must run before any builder, since every escape call reads this value.
        this.delimiter = delimiter;
    }

    /**
     * deletes all sequence values for a given tenant
     *
     * @return DELETE FROM "hybris_sequences" WHERE "tenant" = ?
     */
    public String getAllSequencesDelete() {
        final StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ").append(escape("hybris_sequences")).append(" WHERE ");
        builder.append(escape("tenant")).append(" = ?");
        return builder.toString();
    }

    public String getSequenceInsert() {
        final StringBuilder builder = new StringBuilder();
        // Placeholders are bound as name, value, tenant, which differs from the tenant-first order
        // of the join-table inserts.
        builder.append("INSERT INTO ").append(escape("hybris_sequences"));
        builder.append("(").append(escape("name")).append(", ");
        builder.append(escape("value")).append(", ");
        builder.append(escape("tenant"));
        builder.append(")").append(" VALUES ").append("(?,?,?)");
        return builder.toString();
    }

    public String getSequenceSelect() {
        final StringBuilder builder = new StringBuilder();
        // Filters by sequence name only, and no tenant condition is written.
        builder.append("SELECT ").append(escape("value"));
        builder.append(" FROM ").append(escape("hybris_sequences"));
        builder.append(" WHERE ").append(escape("name")).append(" = ?");
        return builder.toString();
    }

    public String getSequenceUpdate() {
        final StringBuilder builder = new StringBuilder();
        // Sets a new value only where the stored value still equals the expected one. It is bound
        // as new value, name, expected value, and an update count of zero means the stored value
        // no longer matched.
        builder.append("UPDATE ").append(escape("hybris_sequences"));
        builder.append(" SET ").append(escape("value")).append(" = ?");
        builder.append(" WHERE ").append(escape("name")).append(" = ?");
        builder.append(" AND ").append(escape("value")).append(" = ?");
        return builder.toString();
    }

    public String getPropertyInsert(final PropertyDeploymentService propertyDeploymentService) {
        final StringBuilder builder = new StringBuilder();
        // As with the localized insert, the VALUES text comes verbatim from the deployment service
        // and must match the escaped column list.
        builder.append("INSERT INTO ").append(escape(propertyDeploymentService.getTableName())).append("(")
                .append(EscapeUtils.escapeList(propertyDeploymentService.getColumnNameList(), DELIMITER, delimiter)).append(")")
                .append(" VALUES ").append("(").append(propertyDeploymentService.getColumnValuesJdbcParamList())
                .append(")");
        return builder.toString();
    }

    public String getPropertySelect(final PropertyDeploymentService propertyDeploymentService,
                                    final List<String> jdbcParameters,
                                    final List<String> schemalessAttributes,
                                    final Set<String> languages) {
        // After the id placeholder, it may add a language IN clause and then an attribute-name IN
        // clause. jdbcParameters receives languages first and names second, matching the SQL. A
        // null or empty collection skips its clause.
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT ").append(EscapeUtils.escapeList(propertyDeploymentService.getColumnNameList(), DELIMITER, delimiter))
                .append(" FROM ").append(escape(propertyDeploymentService.getTableName()))
                .append(" WHERE ").append(escape(propertyDeploymentService.getIdColumnName())).append(" = ?");

        appendInOperator(builder, propertyDeploymentService.getLocaleLanguageColumnName(), languages, jdbcParameters);
        appendInOperator(builder, propertyDeploymentService.getAttributeNameColumnName(), schemalessAttributes, jdbcParameters);

        return builder.toString();
    }

    /**
     * Writes one placeholder per value and adds all values to jdbcParameters in the collection's
     * iteration order, so the placeholders and values stay paired.
     */
    private void appendInOperator(StringBuilder builder, String columnName, Collection<String> values, List<String> jdbcParameters) {
        if (CollectionUtils.isNotEmpty(values)) {
            builder.append(" AND ").append(escape(columnName))
                    .append(" IN ").append("(").append(getValuesPlaceholder(values)).append(")");
            jdbcParameters.addAll(values);
        }
    }

    private String getValuesPlaceholder(final Collection<String> parameters) {
        // Repeats "?" once per parameter, splits it into characters, and joins them with commas.
        // For example, three parameters give "?,?,?", and zero gives an empty string.
        return Joiner.on(DELIMITER).join(Lists.charactersOf(Strings.repeat("?", parameters.size())));
    }

    public String getPropertyDelete(final PropertyDeploymentService propertyDeploymentService) {
        final StringBuilder builder = new StringBuilder();
        // Removes one schemaless attribute of one object, bound as id then attribute name.
        builder.append("DELETE FROM ").append(escape(propertyDeploymentService.getTableName()))
                .append(" WHERE ").append(escape(propertyDeploymentService.getIdColumnName())).append(" = ?")
                .append(" AND ").append(escape(propertyDeploymentService.getAttributeNameColumnName())).append(" = ?");
        return builder.toString();
    }

    public String getTenantProperties(final DeploymentService deploymentService) {
        final StringBuilder builder = new StringBuilder();
        // Reads every key and value pair of one tenant from hybris_engine_properties.
        builder.append("SELECT ").append(escape("key")).append(", ").append(escape("value"))
                .append(" FROM ").append(escape("hybris_engine_properties"))
                .append(" WHERE ").append(escape("tenant")).append(" = ?");
        return builder.toString();
    }

    public String setTenantProperty(final DeploymentService deploymentService) {
        final StringBuilder builder = new StringBuilder();
        // Placeholders are bound as tenant, key, value.
        builder.append("INSERT INTO ").append(escape("hybris_engine_properties"))
                .append("(").append(escape("tenant")).append(", ").append(escape("key")).append(", ").append(escape("value")).append(")")
                .append(" VALUES ").append("(").append("?").append(", ").append("?").append(", ").append("?").append(")");
        return builder.toString();
    }

    public String clearTenantProperties(final DeploymentService deploymentService) {
        final StringBuilder builder = new StringBuilder();
        // Removes every engine property of one tenant.
        builder.append("DELETE FROM ").append(escape("hybris_engine_properties"))
                .append(" WHERE ").append(escape("tenant")).append(" = ?");
        return builder.toString();
    }

    public String removeTenantProperty(final DeploymentService deploymentService) {
        final StringBuilder builder = new StringBuilder();
        // Removes a single property, bound as tenant then key.
        builder.append("DELETE FROM ").append(escape("hybris_engine_properties"))
                .append(" WHERE ").append(escape("tenant")).append(" = ?")
                .append(" AND ").append(escape("key")).append(" = ?");
        return builder.toString();
    }

    public String getMetadataSelect() {
        final StringBuilder builder = new StringBuilder();
        // Returns parent_type, attribute_name and attribute_type for one tenant and parent type,
        // bound in that order.
        builder.append("SELECT ");
        builder.append(escape("parent_type")).append(", ");
        builder.append(escape("attribute_name")).append(", ");
        builder.append(escape("attribute_type"));
        builder.append(" FROM ").append(escape("schemaless_metadata"));
        builder.append(" WHERE ").append(escape("tenant")).append(" = ?");
        builder.append(" AND ").append(escape("parent_type")).append(" = ?");
        return builder.toString();
    }

    public String removeMetadataDefinition() {
        final StringBuilder builder = new StringBuilder();
        // Removes one attribute definition, bound as tenant, parent_type, attribute_name.
        builder.append("DELETE FROM ").append(escape("schemaless_metadata"))
                .append(" WHERE ").append(escape("tenant")).append(" = ?")
                .append(" AND ").append(escape("parent_type")).append(" = ?")
                .append(" AND ").append(escape("attribute_name")).append(" = ?");
        return builder.toString();
    }

    public String setMetadataDefinition() {
        final StringBuilder builder = new StringBuilder();
        // Four placeholders follow the column order: tenant, parent_type, attribute_name,
        // attribute_type.
        builder.append("INSERT INTO ").append(escape("schemaless_metadata"))
                .append("(").append(escape("tenant")).append(", ")
                .append(escape("parent_type")).append(", ")
                .append(escape("attribute_name")).append(", ")
                .append(escape("attribute_type")).append(")")
                .append(" VALUES ").append("(").append("?").append(", ").append("?").append(", ").append("?").append(", ").append("?").append(")");
        return builder.toString();
    }
}
