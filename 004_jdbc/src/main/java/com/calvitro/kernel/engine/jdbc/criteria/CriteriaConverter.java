/*
 * Turns a Criteria query into one parameterized SQL SELECT string plus its ordered bind values,
 * resolving attribute paths to columns through the deployment services and the type system.
 * createSql and createProjectionSql both go through createSqlInternal, which assembles the select
 * list, FROM tables, JOIN clauses, a WHERE fragment, type code filters and ORDER BY; createSql
 * then applies paging. The WHERE fragment is built recursively by handleCriteria, parseExpression
 * and handleRestriction. All pieces collect in shared mutable fields, so an instance converts its
 * criteria at most once, guarded by the processed flag, and getParameters gives matching values
 * only after the SQL has been created.
 */
package com.calvitro.kernel.engine.jdbc.criteria;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaArrayElement;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.Join;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.Restriction;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfiguration;
import com.calvitro.kernel.engine.jdbc.config.PropertyStorageStrategy;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.LocalizedDeploymentService;
import com.calvitro.kernel.engine.jdbc.ddl.PropertyDeploymentService;
import com.calvitro.kernel.engine.jdbc.limit.LimitStatementBuilder;
import com.calvitro.kernel.engine.jdbc.limit.LimitStatementBuilderFactory;
import com.calvitro.kernel.engine.jdbc.util.SqlBuilder;
import com.calvitro.kernel.persistence.InheritanceUtil;
import com.calvitro.kernel.persistence.criteria.CriteriaAttributeHelper;
import com.calvitro.kernel.persistence.criteria.InvalidCriteriaException;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calvitro.kernel.engine.jdbc.util.EscapeUtils.escapeList;

public class CriteriaConverter {
    private static final Logger LOG = LoggerFactory.getLogger(CriteriaConverter.class);
    private final DeploymentService deploymentService;
    private final LocalizedDeploymentService localizedDeploymentService;
    private final PropertyDeploymentService propertyDeploymentService;
    private final TypeSystem typeSystem;
    /**
     * Bind values for the placeholders inside JOIN clauses, namely the localized and property left
     * outer joins. They are kept apart because those clauses come before WHERE in the SQL text but
     * are often found while the WHERE part is processed; createSqlInternal moves them to the front
     * of parameters at the end.
     */
    private final List<Object> joinParameters;
    /**
     * Bind values in placeholder order: join values (moved in last), the tenant, restriction
     * values, type codes, and finally any paging values added by addPagingToSelect.
     */
    private final List<Object> parameters;
    private final LimitStatementBuilderFactory limitStatementFactory;
    private final String delimiter;
    private final String tenant;
    private final CriteriaAttributeHelper attributeHelper;
    /**
     * WHERE body under construction. It starts with the tenant condition and is later wrapped in
     * parentheses; restriction handlers append to it directly, including whole EXISTS subqueries.
     */
    private final StringBuilder whereStr;
    /**
     * JOIN clause strings in insertion order. Being a set, an identical clause (same table, alias,
     * attribute and language) is kept once, and callers use contains() on it to add that clause's
     * bind values only once.
     */
    private final Set<String> joinStrings;
    /**
     * Comma-separated FROM entries: the main table plus joined tables that have no reference
     * attribute.
     */
    private final Set<String> tableStrings;
    private final Criteria criteria;
    private final SqlBuilder sqlBuilder;
    /**
     * Set after the first createSql or createProjectionSql call; a second call fails the state
     * check, since the accumulated clauses and parameters would otherwise be appended a second
     * time.
     */
    private boolean processed;
    /**
     * Non-null only while handleNestedMapAttribute parses the expression on a map part;
     * restrictions then resolve columns against this type and the nested table rather than through
     * the criteria's aliases.
     */
    private String nestedTypeCode;
    /**
     * Set when a collection or map projection joins entry rows; getOrderByStatement then sorts by
     * ID first so all rows of one object come out together.
     */
    private boolean orderById;
    /**
     * May be null (the shorter constructors pass null), in which case schemaless properties are
     * treated as FLAT storage.
     */
    private final PropertiesStorageStrategyConfiguration propStorageConfiguration;

    /**
     * Only stores collaborators and creates empty accumulators; no SQL is generated until
     * createSql or createProjectionSql. The limit builder factory is picked by dbName, and
     * delimiter is the identifier quote that escape wraps around names.
     */
    public CriteriaConverter(final Criteria criteria, final TypeSystem typeSystem, final DeploymentService deploymentService,
                             final LocalizedDeploymentService localizedDeploymentService,
                             final PropertyDeploymentService propertyDeploymentService,
                             final String dbName, final String delimiter,
                             final String tenant, final SqlBuilder sqlBuilder,
                             final PropertiesStorageStrategyConfiguration propStorageConfiguration) {
        this.criteria = criteria;
        this.typeSystem = typeSystem;
        this.deploymentService = deploymentService;
        this.localizedDeploymentService = localizedDeploymentService;
        this.propertyDeploymentService = propertyDeploymentService;

        parameters = new ArrayList<>();
        joinParameters = new ArrayList<>();

        limitStatementFactory = new LimitStatementBuilderFactory(dbName);

        this.delimiter = delimiter;
        this.tenant = tenant;
        attributeHelper = new CriteriaAttributeHelper(typeSystem);


        whereStr = new StringBuilder();
        joinStrings = new LinkedHashSet<>();
        tableStrings = new LinkedHashSet<>();
        this.sqlBuilder = sqlBuilder;
        this.propStorageConfiguration = propStorageConfiguration;
    }

    /**
     * Delegates with a null SqlBuilder; within this class only appendMapAttribute reads that
     * field.
     */
    public CriteriaConverter(final Criteria criteria, final TypeSystem typeSystem, final DeploymentService deploymentService,
                             final LocalizedDeploymentService localizedDeploymentService,
                             final PropertyDeploymentService propertyDeploymentService,
                             final String dbName, final String delimiter,
                             final String tenant,
                             final PropertiesStorageStrategyConfiguration propStorageConfiguration) {
        this(criteria, typeSystem, deploymentService, localizedDeploymentService, propertyDeploymentService,
                dbName, delimiter, tenant, null, propStorageConfiguration);
    }

    /**
     * Delegates with both the SqlBuilder and the storage configuration null, so schemaless
     * restrictions fall back to FLAT.
     */
    public CriteriaConverter(final Criteria criteria, final TypeSystem typeSystem, final DeploymentService deploymentService,
                             final LocalizedDeploymentService localizedDeploymentService,
                             final PropertyDeploymentService propertyDeploymentService,
                             final String dbName, final String delimiter,
                             final String tenant) {
        this(criteria, typeSystem, deploymentService, localizedDeploymentService, propertyDeploymentService,
                dbName, delimiter, tenant, null, null);
    }

    /**
     * Builds a SELECT returning the id plus the given attributes, with each localized attribute
     * expanded once per language in languages. No paging or limit is applied here, not even the
     * criteria's own limit.
     */
    public String createProjectionSql(List<Attribute> attributes, List<String> languages) {
        Preconditions.checkState(!processed, "Criteria may only be processed once");

        StringBuilder selectStr = new StringBuilder();
        selectStr.append(createSqlInternal(attributes, languages));

        final String result = selectStr.toString();
        processed = true;
        LOG.trace(result);

        return result;
    }

    /**
     * Builds the id-only SELECT and applies either pageInfo or the criteria's limit; supplying
     * both raises InvalidCriteriaException from addPagingToSelect.
     */
    public String createSql(final Pageable pageInfo) {
        Preconditions.checkState(!processed, "Criteria may only be processed once");

        StringBuilder selectStr = new StringBuilder();
        selectStr.append(createSqlInternal());
        final String result = addPagingToSelect(selectStr, pageInfo, criteria.getLimit());
        processed = true;
        LOG.trace(result);

        return result;
    }

    /**
     * Returns the values collected so far as a new array; before SQL creation it is empty, and
     * after createSql it also contains the paging values.
     */
    public Object[] getParameters() {
        return parameters.toArray();
    }

    /**
     * Treats a criteria limit as page 0 of that size, e.g. limit 10 becomes pageSize 10 and
     * pageNumber 0, then lets the dialect-specific LimitStatementBuilder rewrite the statement.
     * With neither limit nor paging the statement is returned unchanged.
     */
    private String addPagingToSelect(StringBuilder selectStr, Pageable pageInfo, Integer limit) {
        if (limit != null && pageInfo != null) {
            throw new InvalidCriteriaException("Using limit operator and paging at once is not permitted.");
        }

        final Pageable pageInfoInternal = limit == null ? pageInfo : new Pageable() {
            @Override
            public int getPageSize() {
                return limit;
            }

            @Override
            public int getPageNumber() {
                return 0;
            }
        };

        if (pageInfoInternal != null) {
            final LimitStatementBuilder limitStatementBuilder =
                    limitStatementFactory.getLimitStatementBuilder(selectStr.toString(), pageInfoInternal);
            // The builder's own values are appended after every other parameter, matching their
            // position at the end of the rewritten statement text.
            parameters.addAll(limitStatementBuilder.getModifiedStatementValues());

            return limitStatementBuilder.getModifiedStatement();
        }
        return selectStr.toString();
    }

    private String createSqlInternal() {
        return createSqlInternal(null, null);
    }

    /**
     * The steps run in this order for a reason: joins are parsed before the WHERE part so joined
     * tables land in tableStrings, the tenant condition is written before the criteria so whereStr
     * is never empty, and join values are moved to the front only after every handler has had a
     * chance to add them.
     */
    private String createSqlInternal(List<Attribute> attributes, List<String> languages) {
        String tableName = InheritanceUtil.getValidPersistenceName(criteria.getTypeCode(), typeSystem);
        StringBuilder selectStr = new StringBuilder("SELECT ");
        // A join that can match many rows per main object would repeat the main row, so DISTINCT
        // is added.
        if (isDistinctRequired()) {
            selectStr.append(" DISTINCT ");
        }
        appendIdColumn(selectStr, tableName, criteria.getTypeCode());
        appendAttributes(selectStr, tableName, attributes, languages);
        // Under SELECT DISTINCT standard SQL requires ORDER BY expressions to appear in the select
        // list; since DISTINCT is only possible when joins exist, the columns are added in that
        // case only.
        if (!criteria.getJoins().isEmpty()) {
            selectStr.append(getOrderByColumns());
        }
        selectStr.append(" FROM ");
        // Added before the join loop, so the main table is first in the set and, after the
        // reversal below, last in the FROM list.
        tableStrings.add(escape(tableName));
        for (Join join : criteria.getJoins()) {
            joinStrings.add(parseJoin(join));
        }
        whereStr.append(getTenantStatement(tableName));
        handleCriteria(tableName);

        // Reversing puts the main table directly before the JOIN clauses whose ON conditions
        // reference it; e.g. entries [`a`, `b` `x`] become "FROM `b` `x`, `a`" followed by the
        // JOINs.
        List<String> tables = new LinkedList<>(tableStrings);
        Collections.reverse(tables);

        for (String table : tables) {
            selectStr.append(table).append(", ");
        }
        //Remove the trailing separator
        selectStr.deleteCharAt(selectStr.length() - 1);
        // Every table was followed by a comma and a space, and the main table is always present,
        // so there is always a two-character separator to drop.
        selectStr.deleteCharAt(selectStr.length() - 1);

        for (String join : joinStrings) {
            selectStr.append(join);
        }
        selectStr.append(" WHERE ");
        // With the tenant condition always written, the parenthesized block is present in every
        // statement this class produces.
        if (whereStr.length() > 0) {
            selectStr.append("(").append(whereStr).append(")").append(" AND ");
        }

        // The main type honours withSubtypes, while each joined type below always includes its
        // subtypes.
        selectStr.append(getTypeCodeStatement(criteria.getTypeCode(), tableName, criteria.isWithSubtypes()));

        for (Join join : criteria.getJoins()) {
            selectStr.append(" AND ").append(getTypeCodeStatement(join.getTypeCode(), join.getAlias(), true));
        }

        // Join placeholders sit in the FROM part, textually before the tenant and restriction
        // placeholders, so their values go in at index 0.
        parameters.addAll(0, joinParameters);
        selectStr.append(getOrderByStatement());

        final String result = selectStr.toString();
        LOG.trace(result);
        return result;
    }

    /**
     * Returns true when any join can multiply rows: a join with no reference attribute (a plain
     * table in FROM), a reference that cannot be resolved, or a reference to a collection
     * attribute.
     */
    private boolean isDistinctRequired() {
        for (final Join join : criteria.getJoins()) {
            if (join.getReferenceAttribute() == null) {
                return true;
            }
            final CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttr = attributeHelper.parse(join.getReferenceAttribute());
            final Attribute descriptor = attributeHelper.resolveAttribute(parsedAttr, criteria);
            if (descriptor == null || descriptor.isCollection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each branch appends its columns with a leading comma, because the id column is always the
     * first select item.
     */
    private void appendAttributes(StringBuilder clause, String tableName, List<Attribute> attributes, List<String> languages) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }

        // Localized is tested first, so a localized attribute is always projected through the
        // localized table, whatever its other kind.
        for (Attribute attribute : attributes) {
            if (attribute.getModifierInfo().isLocalized()) {
                appendLocalizedAttribute(clause, tableName, attribute, languages);
            } else if (attribute.isCollection()) {
                appendCollectionAttribute(clause, tableName, (CollectionAttribute) attribute);
            } else if (attribute.isMap()) {
                appendMapAttribute(clause, tableName, (MapAttribute) attribute);
            } else if (attribute.isValueType()) {
                appendValueTypeAttribute(clause, attribute);
            } else {
                // A plain attribute maps to one column, possibly alias-qualified; escapeList
                // quotes each dot-separated part.
                String fullColumnName = deploymentService.getColumnNameWithAlias(attribute.getName(), criteria);
                clause.append(", ");
                clause.append(escapeList(fullColumnName, ".", delimiter));
            }
        }
    }

    /**
     * A value-type attribute is stored as one column per member, looked up with the name
     * "attribute#member", and each is selected.
     */
    private void appendValueTypeAttribute(StringBuilder clause, Attribute attribute) {
        ValueType type = (ValueType) attribute.getReferencedType();
        for (final Attribute member : type.getAttributes()) {
            String columnName = deploymentService.getColumnNameWithAlias(attribute.getName() + "#" + member.getName(), criteria);
            clause.append(", ").append(escapeList(columnName, ".", delimiter));
        }
    }

    /**
     * Inner-joins the map's table by srcid to the main id, so an object with no map entries yields
     * no row; the key and value columns come from the SqlBuilder.
     */
    private void appendMapAttribute(StringBuilder clause, String tableName, MapAttribute mapAttr) {
        final String mapTableName = mapAttr.getPersistenceInfo().getName();

        final String join = " JOIN " + escape(mapTableName) + " " + escape(mapTableName) + " ON " +
                escape(tableName) + "." + escape(deploymentService.getIdColumnName(criteria.getTypeCode())) + " = " +
                escape(mapTableName) + "." + escape("srcid");
        joinStrings.add(join);
        clause.append(", ").append(this.sqlBuilder.getMapSelectColumns(mapAttr, deploymentService));

        //For consistency of the results order by id
        orderById = true;
    }

    /**
     * Inner-joins the collection table by srcid to the main id, producing one row per element; an
     * object with no elements yields no row.
     */
    private void appendCollectionAttribute(StringBuilder clause, String tableName, CollectionAttribute attribute) {
        final String colTableName = attribute.getPersistenceInfo().getName();
        final String join = " JOIN " + escape(colTableName) + " " + escape(colTableName) + " ON " +
                escape(tableName) + "." + escape(deploymentService.getIdColumnName(criteria.getTypeCode())) + " = " +
                escape(colTableName) + "." + escape("srcid");
        joinStrings.add(join);

        // Value-type elements are stored as several columns in the collection table, one per
        // member; other elements are a single destid column.
        if (attribute.getElementType() instanceof ValueType) {
            ValueType valueType = (ValueType) attribute.getElementType();
            for (final Attribute valueTypeMember : valueType.getAttributes()) {
                clause.append(", ");
                clause.append(escape(colTableName)).append(".").append(escape(deploymentService.getValueTypeColumnNameForCollection(valueType, valueTypeMember.getName())));
            }
        } else {
            clause.append(", ").append(escape(colTableName)).append(".").append(escape("destid"));
        }
        //For consistency of the results order by id
        orderById = true;
    }

    /**
     * For each language, adds a left outer join to the localized key-value table and selects four
     * of its columns; the left join keeps objects with no value for that language.
     */
    private void appendLocalizedAttribute(StringBuilder clause, String tableName, Attribute attribute, List<String> languages) {
        for (String language : languages) {
            String columnName = deploymentService.getColumnNameWithAlias(attribute.getName(), criteria);
            String locJoinString = getLeftOuterJoin(criteria.getTypeCode(), tableName, localizedDeploymentService.getLocalizedKeyValueTableName(), columnName, language);
            // The join has two placeholders (attribute name and language), so its two values are
            // added only when the clause is new; a restriction on the same attribute and language
            // reuses this clause.
            if (!joinStrings.contains(locJoinString)) {
                joinStrings.add(locJoinString);
                joinParameters.add(attribute.getName());
                joinParameters.add(language);
            }

            String localizedTable = localizedDeploymentService.getLocalizedKeyValueTableName();
            // The alias is unique per attribute and language, e.g. table "loc", column "t.name",
            // language "en" gives alias "loc_t_name_en".
            String locString = getTableAlias(localizedTable, columnName, language) + ".stringValue";
            clause.append(", ");
            clause.append(escapeList(locString, ".", delimiter));
            String locBinary = getTableAlias(localizedTable, columnName, language) + ".binaryValue";
            clause.append(", ");
            clause.append(escapeList(locBinary, ".", delimiter));
            String locCountry = getTableAlias(localizedTable, columnName, language) + ".loc_country";
            clause.append(", ");
            clause.append(escapeList(locCountry, ".", delimiter));
            String locVariant = getTableAlias(localizedTable, columnName, language) + ".loc_variant";
            clause.append(", ");
            clause.append(escapeList(locVariant, ".", delimiter));
        }
    }

    /**
     * Writes the quoted "alias.idColumn" pair and returns the same builder so callers can keep
     * appending.
     */
    StringBuilder appendIdColumn(StringBuilder clause, String alias, String typeCode) {
        return clause
                .append(escape(alias)).append(".")
                .append(escape(deploymentService.getIdColumnName(typeCode)));
    }

    /**
     * The criteria array is a flat sequence of expressions and operators that is written out in
     * order after an " AND " that links it to the tenant condition.
     */
    private void handleCriteria(final String tableName) {
        Collection<CriteriaArrayElement> criteriaArray = criteria.getCriteriaArray();
        if (criteriaArray != null) {
            // The leading AND is only added when the array has elements, otherwise the tenant
            // condition would be followed by a dangling AND.
            if (!criteriaArray.isEmpty()) {
                whereStr.append(" AND ");
            }
            for (CriteriaArrayElement elem : criteriaArray) {
                // Operators are written between expressions; whereStr already holds the tenant
                // condition here, so the length check passes.
                if (elem instanceof Operator) {
                    if (whereStr.length() > 0) {
                        whereStr.append(getOperatorStr((Operator) elem, null));
                    }
                } else if (elem instanceof CriteriaExpression) {
                    parseExpression((CriteriaExpression) elem, tableName);
                } else {
                    throw new InvalidCriteriaException("Unable to parse criteria " + elem);
                }
            }
        }
    }

    /**
     * The tenant is bound as a parameter; this is the first value added to parameters for the
     * WHERE part.
     */
    private String getTenantStatement(String alias) {
        parameters.add(tenant);
        return escape(alias) + "." + escape("tenant") + " = ?";
    }

    /**
     * Used in join ON conditions: compares the tenant columns of both tables instead of binding a
     * value, so it adds no parameter.
     */
    private String getTenantStatementForJoin(String baseAlias, String alias) {
        return escape(baseAlias) + "." + escape("tenant") + " = " + escape(alias) + "." + escape("tenant");
    }

    /**
     * Produces an IN list with one placeholder per type code, e.g. codes {A, B} give
     * "`t`.`typecode` IN (?, ?)" and add A and B to parameters in iteration order.
     */
    private String getTypeCodeStatement(String typeCode, String alias, boolean withSubtypes) {
        StringBuilder sb = new StringBuilder();
        sb.append(escape(alias)).append(".").append(escape("typecode"));
        sb.append(" IN ").append("(");

        Set<String> typeCodes = InheritanceUtil.getTypeCodesForQuery(typeCode, withSubtypes, typeSystem);

        Iterator<String> it = typeCodes.iterator();
        while (it.hasNext()) {
            sb.append("?");
            parameters.add(it.next());

            if (it.hasNext()) {
                sb.append(", ");
            }
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Sorts by ID first when a collection or map projection is present, then by the criteria's own
     * order. Each attribute must resolve and must not be localized, or InvalidCriteriaException is
     * raised.
     */
    private String getOrderByStatement() {
        List<OrderBy> orderByList = new ArrayList<>();
        if (orderById) {
            orderByList.add(new OrderBy(ManagedObject.ID.name(), true));
        }
        orderByList.addAll(criteria.getOrderBy());
        // An empty order list yields no ORDER BY clause.
        if(orderByList.isEmpty()){
            return "";
        }

        StringBuilder sb = new StringBuilder(" ORDER BY ");
        for (OrderBy orderBy : orderByList) {
            final Attribute attribute = attributeHelper.resolveAttribute(orderBy.getAttribute(), criteria);
            if (attribute == null) {
                throw new InvalidCriteriaException("Order by attribute not found: " + orderBy.getAttribute());
            }
            if (attribute.getModifierInfo().isLocalized()) {
                throw new InvalidCriteriaException("Order by localized attribute is not supported: " + orderBy.getAttribute());
            }

            final String fullColumnName = deploymentService.getColumnNameWithAlias(orderBy.getAttribute(), criteria);
            // A comma is needed only once something follows the keyword, i.e. from the second
            // entry on.
            if(sb.length() > " ORDER BY ".length()) {
                sb.append(", ");
            }
            // Ascending is the SQL default, so only descending entries get a suffix.
            sb.append(escapeList(fullColumnName, ".", delimiter)).append(orderBy.isAscending() ? "" : " DESC");
        }

        return sb.toString();
    }

    /**
     * Returns the criteria's ORDER BY columns, each with a leading comma, for the select list; the
     * ID sort added by orderById is not included. The same validation as getOrderByStatement
     * applies.
     */
    private String getOrderByColumns() {
        if(criteria.getOrderBy().isEmpty()){
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        for (OrderBy orderBy : criteria.getOrderBy()) {
            final Attribute attribute = attributeHelper.resolveAttribute(orderBy.getAttribute(), criteria);
            if (attribute == null) {
                throw new InvalidCriteriaException("Order by attribute not found: " + orderBy.getAttribute());
            }
            if (attribute.getModifierInfo().isLocalized()) {
                throw new InvalidCriteriaException("Order by localized attribute is not supported: " + orderBy.getAttribute());
            }

            final String fullColumnName = deploymentService.getColumnNameWithAlias(orderBy.getAttribute(), criteria);
            sb.append(", ");
            sb.append(escapeList(fullColumnName, ".", delimiter));
        }

        return sb.toString();
    }

    /**
     * Returns the JOIN clause for one join, or an empty string for a join without reference
     * attribute, which is instead added to tableStrings and must be related through the criteria.
     * The ON condition always starts with the tenant comparison except in the many-to-many case.
     */
    private String parseJoin(Join join) {
        Preconditions.checkArgument(nestedTypeCode == null, "Joins for nested attributes are not supported %s", this);

        final String tableName = InheritanceUtil.getValidPersistenceName(criteria.getTypeCode(), typeSystem);
        StringBuilder sb = new StringBuilder();
        final String joinTableName = InheritanceUtil.getValidPersistenceName(join.getTypeCode(), typeSystem);
        if (join.getReferenceAttribute() != null) {
            sb.append(" JOIN ").append(escape(joinTableName));
            sb.append(" ").append(escape(join.getAlias()));
            sb.append(" ON ");

            //parse reference attribute
            //add tenant statement check
            //add where clause using the reference attribute value
            final CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttr = attributeHelper.parse(join.getReferenceAttribute());
            final Attribute descriptor = attributeHelper.resolveAttribute(parsedAttr, criteria);
            if (descriptor == null) {
                throw new InvalidCriteriaException("Invalid reference attribute: " + join.getReferenceAttribute());
            }

            // A reference written without an alias belongs to the main table; otherwise the alias
            // names an earlier join whose type code is used for the id column.
            final String alias = parsedAttr.getAlias() == null ? tableName : parsedAttr.getAlias();
            final String typeCode = tableName.equals(alias) ? criteria.getTypeCode() : criteria.getJoinByAlias(alias).getTypeCode();

            sb.append(getTenantStatementForJoin(alias, join.getAlias())).append(" AND ");
            // A single reference (or no relation end) holds the joined object's id in a column of
            // the source side, so that column is compared with the joined table's id.
            if (descriptor.getRelationEnd() == null || descriptor.getRelationEnd().isSingle()) {
                final String refCol = deploymentService.getColumnNameWithAlias(join.getReferenceAttribute(), criteria);
                sb.append(escapeList(refCol, ".", delimiter));
                sb.append(" = ");
                appendIdColumn(sb, join.getAlias(), join.getTypeCode());
            } else {
                // For one-to-many the foreign key lives on the joined side, in the column of the
                // counterpart attribute, and is compared with the source id.
                if (descriptor.getRelationEnd().getRelationType() == Attribute.RelationType.one2many) {
                    final Attribute counterpart = descriptor.getRelationEnd().getCounterPart();
                    final String refCol = deploymentService.getColumnName(counterpart.getEnclosingType().getTypeCode(), counterpart.getName());
                    appendIdColumn(sb, alias, typeCode);
                    sb.append(" = ").append(escape(join.getAlias())).append(".").append(escape(refCol));
                } else if (descriptor.getRelationEnd().getRelationType() == Attribute.RelationType.many2many) {
                    // Many-to-many needs two joins through the relation table, so everything
                    // written so far, including " JOIN ... ON " and the tenant comparison, is
                    // discarded and replaced by the generated pair.
                    sb.setLength(0);
                    if (descriptor.getRelationEnd().isOwner()) {
                        // The relation table alias is made unique per join, e.g. table "rel" and
                        // join alias "x" give "rel_x".
                        final String many2manyAlias = descriptor.getPersistenceInfo().getName() + "_" + join.getAlias();

                        sb.append(getMany2ManyJoin(alias, typeCode,
                                descriptor.getPersistenceInfo().getName(), many2manyAlias,
                                join.getAlias(), join.getTypeCode()));
                    } else {
                        // On the non-owner side the relation table belongs to the counterpart
                        // attribute, and its srcid and destid columns are read in reverse.
                        final Attribute counterpart = descriptor.getRelationEnd().getCounterPart();
                        final String many2manyAlias = counterpart.getPersistenceInfo().getName() + "_" + join.getAlias();

                        sb.append(getReverseMany2ManyJoin(alias, typeCode,
                                counterpart.getPersistenceInfo().getName(), many2manyAlias,
                                join.getAlias(), join.getTypeCode()));
                    }
              }
          }
        } else {
            tableStrings.add(escape(joinTableName) + " " + escape(join.getAlias()));
            // Without a reference attribute there is no ON condition, so the criteria are required
            // to carry the join condition.
            if (criteria.getCriteriaArray().isEmpty()) {
                throw new InvalidCriteriaException("Missing join criteria");
            }
        }

        return sb.toString();
    }

    /**
     * Joins the relation table from the owner (srcid equals owner id) and then the target table
     * (destid equals target id).
     */
    private String getMany2ManyJoin(final String ownerAlias, final String ownerTypeCode,
                                    String many2manyTable, String many2manyAlias,
                                    String joinAlias, String joinTypeCode) {
        final StringBuilder sb = new StringBuilder();

        sb.append(" JOIN ").append(escape(many2manyTable));
        sb.append(" ").append(escape(many2manyAlias));
        sb.append(" ON ");
        appendIdColumn(sb, ownerAlias, ownerTypeCode);
        sb.append(" = ").append(escape(many2manyAlias)).append(".").append(escape("srcid"));
        sb.append(" JOIN ").append(escape(InheritanceUtil.getValidPersistenceName(joinTypeCode, typeSystem)));
        sb.append(" ").append(escape(joinAlias));
        sb.append(" ON ").append(escape(many2manyAlias)).append(".").append(escape("destid"));
        sb.append(" = ");
        appendIdColumn(sb, joinAlias, joinTypeCode);

        return sb.toString();
    }

    /**
     * Mirror of getMany2ManyJoin: the relation table's destid matches the source side and srcid
     * matches the joined table, since here the source is the non-owner end.
     */
    private String getReverseMany2ManyJoin(final String reverseAlias, final String reverseTypeCode,
                                           String many2manyTable, String many2manyAlias,
                                           String joinAlias, String joinTypeCode) {
        final StringBuilder sb = new StringBuilder();

        sb.append(" JOIN ").append(escape(many2manyTable));
        sb.append(" ").append(escape(many2manyAlias));
        sb.append(" ON ");
        appendIdColumn(sb, reverseAlias, reverseTypeCode);
        sb.append(" = ").append(escape(many2manyAlias)).append(".").append(escape("destid"));
        sb.append(" JOIN ").append(escape(InheritanceUtil.getValidPersistenceName(joinTypeCode, typeSystem)));
        sb.append(" ").append(escape(joinAlias));
        sb.append(" ON ").append(escape(many2manyAlias)).append(".").append(escape("srcid"));
        sb.append(" = ");
        appendIdColumn(sb, joinAlias, joinTypeCode);

        return sb.toString();
    }


    /**
     * Left joins a key-value table by object id, attribute name and language. It has one
     * placeholder for the attribute name and, only when language is non-null, a second for the
     * language; the caller must add its values to joinParameters in that order.
     */
    private String getLeftOuterJoin(String typeCode, String leftTableName, String rightTableName, String attributeName, String language) {
        String rightTableAlias = getTableAlias(rightTableName, attributeName, language);
        StringBuilder join = new StringBuilder();
        join.append(" LEFT OUTER JOIN ");
        join.append(escape(rightTableName)).append(" ");
        join.append(escape(rightTableAlias));
        join.append(" ON ");
        appendIdColumn(join, leftTableName, typeCode).append(" = ").append(escape(rightTableAlias)).append(".").append(escape("hybrisId"));
        join.append(" AND ").append(escape(rightTableAlias)).append(".").append(escape("attributeName")).append(" = ?");
        if (language != null) {
            join.append(" AND ").append(escape(rightTableAlias)).append(".").append(escape("loc_language")).append(" = ?");
        } else {
            join.append(" AND ").append(escape(rightTableAlias)).append(".").append(escape("loc_language")).append(" IS NULL ");
        }
        return join.toString();
    }

    /**
     * Dots would break the alias when escapeList splits on them, so they are replaced by
     * underscores.
     */
    private String getTableAlias(String table, String attribute, String language) {
        return table + "_" + attribute.replace('.', '_') + (language != null ? "_" + language : "");
    }

    /**
     * Compound expressions recurse; every other expression is treated as a single Restriction.
     */
    private void parseExpression(CriteriaExpression<?, ?> expression, final String tableName) {
        if (expression.isCompound()) {
            CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>> compoundExpression =
                    (CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>>) expression;
            parseCompoundExpression(compoundExpression, tableName);
        } else {
            handleRestriction((Restriction) expression, tableName);
        }
    }

    /**
     * Writes "(lhs op rhs)"; a null left side gives a unary form such as "(NOT rhs)", since the
     * operator is still written before the right side.
     */
    private void parseCompoundExpression(CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>> compoundExpression,
                                         final String tableName) {
        whereStr.append("(");

        final CriteriaExpression<?, ?> lhs = compoundExpression.getLeftValue();
        if (lhs != null) {
            parseExpression(lhs, tableName);
        }
        whereStr.append(getOperatorStr(compoundExpression.getOperator(), null));
        final CriteriaExpression<?, ?> rhs = compoundExpression.getRightValue();
        parseExpression(rhs, tableName);

        whereStr.append(")");
    }

    /**
     * Resolves the column and type code, writes the restriction in parentheses, and dispatches by
     * kind: schemaless property, localized value, map, collection, or plain column. Map,
     * collection and localized null checks write their own EXISTS subquery; all other cases end in
     * the generic column-operator-value path.
     */
    private void handleRestriction(Restriction restriction, String tableName) {
        String typeCode = null;
        String columnName = null;

        CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttribute = null;
        if (restriction.getAttribute() != null) {
            parsedAttribute = attributeHelper.parse(restriction.getAttribute());

            // Outside nested mode, schemaless attributes have no column here, so
            // handlePropertyRestriction supplies one below.
            if (nestedTypeCode == null) {
                //Restrictions inside a MapType follow it's own logic. If they are other MapType they will follow its own logic
                if (!parsedAttribute.isSchemalessAttribute()) {
                    columnName = deploymentService.getColumnNameWithAlias(restriction.getAttribute(), criteria);
                }
                typeCode = attributeHelper.resolveTypeCode(parsedAttribute, criteria);
            } else {
                // In nested mode the column is built from the nested type and the nested table
                // name, since criteria aliases do not apply inside the subquery.
                typeCode = nestedTypeCode;
                Preconditions.checkArgument(parsedAttribute.getAlias() == null, "Alias notation not supported on nested attributes: %s", this);

                columnName = tableName + "." + deploymentService.getColumnName(typeCode, parsedAttribute.getName());
            }
        }

        whereStr.append("(");

        boolean handled = false;
        if (parsedAttribute != null && parsedAttribute.isSchemalessAttribute()) {
            // Without a configuration the strategy stays FLAT, which is the only one accepted
            // here.
            PropertyStorageStrategy strategyByTableName = PropertyStorageStrategy.FLAT;
            if (propStorageConfiguration != null) {
                strategyByTableName = propStorageConfiguration.getStrategyByTableName(tableName);
            }
            if (PropertyStorageStrategy.FLAT != strategyByTableName) {
                throw new UnsupportedOperationException("The property [" +
                        parsedAttribute.getName() + ":" + parsedAttribute.getAlias() +
                        "] cannot be used in search restriction: the storage strategy of schemaless properties [" +
                        strategyByTableName + "] for typeCode [" + typeCode + "] doesn't support search restrictions");
            }
            columnName = handlePropertyRestriction(restriction, tableName, typeCode, parsedAttribute);
            // handlePropertyRestriction always returns a column, so property restrictions continue
            // through the generic path.
            handled = (columnName == null);
        } else if (restriction.getLocale() != null) {
            Preconditions.checkArgument(nestedTypeCode == null, "Localized values are not supported inside nested MapType attributes: %s", this);

            columnName = handleLocalizedRestriction(restriction, tableName, typeCode, columnName);
            // A null column means an EXISTS subquery was already written; otherwise the localized
            // stringValue column is compared as usual.
            handled = (columnName == null);
        } else if (parsedAttribute != null) {
            // The attribute must exist on the resolved type; map and collection attributes are
            // matched through EXISTS subqueries on their own tables.
            final Attribute attribute = typeSystem.getManagedObjectType(typeCode).getAttribute(parsedAttribute.getName());
            if (attribute.isMap()) {
                Preconditions.checkArgument(nestedTypeCode == null, "Map values are not supported inside nested MapType attributes: %s", this);

                handleMapRestriction(restriction, tableName, typeCode, parsedAttribute.getMapTypeAttribute(), attribute);
                handled = true;
            } else if (attribute.isCollection()) {
                handleCollectionRestriction(restriction, tableName, typeCode, attribute);
                handled = true;
            }
        }
        if (!handled) {
            if (columnName != null) {
                whereStr.append(escapeList(columnName, ".", delimiter));
            }
            // With no attribute, columnName is null and only the operator and value are written.
            handleValue(restriction, tableName, columnName);
        }
        whereStr.append(")");
    }

    private void handleValue(Restriction restriction, String tableName, String columnName) {
        handleValue(tableName, columnName, restriction.getValue(), restriction.getOperator(), restriction.isValueAnAttribute());
    }

    /**
     * Null values become IS NULL or IS NOT NULL forms; everything else is bound or compared with
     * handleNotNullValue.
     */
    private void handleValue(String tableName, String columnName, Object value, Operator operator, boolean valueAnAttribute) {
        if (value != null) {
            handleNotNullValue(tableName, columnName, value, operator, valueAnAttribute);
        } else {
            handleNullValue(columnName, operator);
        }
    }

    /**
     * Writes the operator and then the right-hand side. Values are bound as parameters in the
     * order their placeholders are written, so parameters stay aligned with the text.
     */
    private void handleNotNullValue(String tableName, String columnName, Object value, Operator operator, boolean valueAnAttribute) {
        if (operator != null) {
            whereStr.append(getOperatorStr(operator, escapeList(columnName, ".", delimiter)));
        }

        // The value is another attribute path, compared column to column with no parameter; in
        // nested mode it resolves against the nested type and table.
        if (valueAnAttribute) {
            String restrictionValue;
            if (nestedTypeCode == null) {
                restrictionValue = deploymentService.getColumnNameWithAlias((String) value, criteria);
            } else {
                CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttribute = attributeHelper.parse((String) value);
                restrictionValue = tableName + "." + deploymentService.getColumnName(nestedTypeCode, parsedAttribute.getName());
            }

            whereStr.append(escapeList(restrictionValue, ".", delimiter));
        } else if (value instanceof HybrisId) {
            whereStr.append("?");
            parameters.add(value.toString());
        } else if (value instanceof Collection) {
            appendParamList((Collection<?>) value);
        } else if (value instanceof Object[]) {
            appendParamList(Arrays.asList((Object[]) value));
        } else if (value instanceof Restriction) {
            whereStr.append("(");
            handleRestriction((Restriction) value, tableName);
            whereStr.append(")");
        } else {
            whereStr.append("?");
            // adjustValue adds LIKE wildcards for the STARTS_WITH, ENDS_WITH and CONTAINS
            // operators.
            parameters.add(adjustValue(value, operator));
        }
    }

    /**
     * Writes one placeholder per element, comma-separated, and binds each element in the same
     * order; ids go in as strings.
     */
    private void appendParamList(Collection<?> paramList) {
        whereStr.append("(");
        Iterator<?> it = paramList.iterator();
        while (it.hasNext()) {
            Object param = it.next();

            whereStr.append("?");

            if (it.hasNext()) {
                whereStr.append(", ");
            }

            if (param instanceof HybrisId) {
                parameters.add(param.toString());
            } else {
                parameters.add(param);
            }
        }
        whereStr.append(")");
    }

    /**
     * EQ and NEQ with a null value are rewritten, e.g. "col = null" becomes "col IS NULL"; any
     * other operator with null is rejected.
     */
    private void handleNullValue(String columnName, Operator operator) {
        if (Operator.EQ.equals(operator)) {
            whereStr.append(" IS NULL ");
        } else if (Operator.NEQ.equals(operator)) {
            whereStr.append(" IS NOT NULL ");
        } else if (Operator.IS_NULL.equals(operator) || Operator.IS_NOT_NULL.equals(operator)) {
            whereStr.append(getOperatorStr(operator, escapeList(columnName, ".", delimiter)));
        } else {
            throw new InvalidCriteriaException("Null value can be used only with IS NULL, IS NOT NULL, EQ and NEQ restrictions.");
        }
    }

    /**
     * A null check on a localized value tests for a row in the localized table via EXISTS (IS_NULL
     * becomes NOT EXISTS) and returns null; other restrictions get the left join and return the
     * joined stringValue column to compare.
     */
    private String handleLocalizedRestriction(Restriction restriction, String tableName, String typeCode, String columnName) {
        String result = null;
        String localizedTable = localizedDeploymentService.getLocalizedKeyValueTableName();

        String language = restriction.getLocale().getLanguage();
        if (isNullRestriction(restriction)) {
            String idColumn = localizedDeploymentService.getIdColumnName();

            if (Operator.IS_NULL.equals(restriction.getOperator())) {
                whereStr.append("NOT ");
            }

            whereStr.append("EXISTS ").append("(");
            whereStr.append("SELECT ").append(escape(localizedTable)).append(".").append(escape(idColumn));
            whereStr.append(" FROM ").append(escape(localizedTable));
            whereStr.append(" WHERE ").append(escape(localizedTable)).append(".").append(escape("attributeName")).append(" = ?");
            whereStr.append(" AND ").append(escape(localizedTable)).append(".").append(escape("loc_language")).append(" = ?");
            whereStr.append(" AND ");
            appendIdColumn(whereStr, tableName, typeCode).append(" = ").append(escape(localizedTable)).append(".").append(escape(idColumn));
            whereStr.append(")");
            // Added after the subquery text, but no other placeholder comes in between, so the
            // attribute name and language line up with the two placeholders just written.
            parameters.add(restriction.getAttribute());
            parameters.add(language);
        } else {
            // Same clause string as a projection of this attribute and language, so the contains
            // check shares one join and binds its values once.
            String locJoinString = getLeftOuterJoin(typeCode, tableName, localizedDeploymentService.getLocalizedKeyValueTableName(), columnName, language);
            if (!joinStrings.contains(locJoinString)) {
                joinStrings.add(locJoinString);
                joinParameters.add(restriction.getAttribute());
                joinParameters.add(language);
            }
            result = getTableAlias(localizedTable, columnName, language) + "." + "stringValue";
        }
        return result;
    }

    /**
     * Left-joins the properties table for this property name (and language, if the restriction has
     * a locale) and returns its string value column for the generic comparison.
     */
    private String handlePropertyRestriction(Restriction restriction, String tableName, String typeCode,
                                             CriteriaAttributeHelper.ParsedCriteriaAttribute parsedCriteriaAttribute) {
        String language = restriction.getLocale() != null ? restriction.getLocale().getLanguage() : null;
        String propertiesTableName = propertyDeploymentService.getTableName();
        String propertyJoin = getLeftOuterJoin(typeCode, tableName, propertiesTableName, parsedCriteriaAttribute.getName(), language);

        if (!joinStrings.contains(propertyJoin)) {
            joinStrings.add(propertyJoin);
            joinParameters.add(parsedCriteriaAttribute.getName());
            // The language is bound only when present, matching getLeftOuterJoin, which writes IS
            // NULL instead of a placeholder when language is null.
            if (language != null) {
                joinParameters.add(language);
            }
        }

        return getTableAlias(propertiesTableName, parsedCriteriaAttribute.getName(), language) + "." + propertyDeploymentService.getStringValueColumnName();
    }

    /**
     * Writes EXISTS (SELECT 1 FROM collectionTable WHERE srcid = main id ...). IS_NULL with no
     * value turns into NOT EXISTS (no elements), IS_NOT_NULL into EXISTS; other restrictions add a
     * comparison on destid inside the subquery.
     */
    private void handleCollectionRestriction(Restriction restriction, String tableName, String typeCode, Attribute attribute) {

        final boolean isNullRestriction = isNullRestriction(restriction);

        final String colTableName = attribute.getPersistenceInfo().getName();
        final String idColumn = "srcid";
        final String dstColumn = "destid";

        if (Operator.IS_NULL.equals(restriction.getOperator())) {
            whereStr.append("NOT ");
        }
        whereStr.append("EXISTS ").append("(");
        whereStr.append("SELECT ").append(" ").append("1").append(" ");
        whereStr.append(" FROM ").append(escape(colTableName));

        if (!isNullRestriction) {
            appendSrcIdEqId(tableName, typeCode, colTableName, idColumn);
            whereStr.append(" AND ");

            String columnName = colTableName + "." + dstColumn;

            whereStr.append(escapeList(columnName, ".", delimiter));
            handleValue(restriction, colTableName, columnName);
        } else {
            appendSrcIdEqId(tableName, typeCode, colTableName, idColumn);
        }
        whereStr.append(")");
    }

    /**
     * Works like the collection case on the map table. An existence check is only allowed on the
     * key part; other restrictions compare the key or value column, or the nested managed object
     * reached through it.
     */
    private void handleMapRestriction(Restriction restriction, String tableName, String typeCode,
                                      CriteriaAttributeHelper.ParsedMapAttribute mapAttr, Attribute attribute) {

        final boolean isNullRestriction = isNullRestriction(restriction);
        if (isNullRestriction) {
            Preconditions.checkArgument(mapAttr.getPart() == CriteriaAttributeHelper.ParsedMapAttribute.MapAttributePart.KEY,
                    "Existence check is only allowed on the key part %s", restriction.getAttribute());
        }

        final String mapTableName = attribute.getPersistenceInfo().getName();
        final String idColumn = "srcid";

        if (Operator.IS_NULL.equals(restriction.getOperator())) {
            whereStr.append("NOT ");
        }
        whereStr.append("EXISTS ").append("(");

        whereStr.append("SELECT ").append(" ").append("1").append(" ");
        whereStr.append(" FROM ").append(escape(mapTableName));

        if (!isNullRestriction) {
            //If the mapAttr is simple type (no nested map type restrictions)
            final String partColumn;
            final AbstractTypeSystemType partType;
            // A restriction on the map without a key or value part leaves partColumn null.
            if (mapAttr == null) {
                partColumn = null;
                partType = null;
            } else if (mapAttr.getPart() == CriteriaAttributeHelper.ParsedMapAttribute.MapAttributePart.KEY) {
                partColumn = "key";
                partType = ((MapAttribute) attribute).getKeyReference();
            } else {
                partColumn = "value";
                partType = ((MapAttribute) attribute).getValueReference();
            }

            // TODO : make this more explicit : this only is true for an expression on the map entry
            if (partType instanceof ManagedObjectType && restriction.getValue() instanceof CriteriaExpression) {
                // An expression given as the value on a managed-object part is parsed against that
                // object's table within the subquery; any other value is compared directly.
                handleNestedMapAttribute(restriction, tableName, typeCode, mapTableName, idColumn, partColumn, (ManagedObjectType) partType);
            } else {
                handlePlainMapAttribute(restriction, tableName, typeCode, mapTableName, idColumn, partColumn);
            }
        } else {
            appendSrcIdEqId(tableName, typeCode, mapTableName, idColumn);
        }

        whereStr.append(")");
    }

    /**
     * Adds the srcid link and one comparison. A Map.Entry value compares both key and value with
     * the same operator; otherwise the chosen part column is compared.
     */
    void handlePlainMapAttribute(Restriction restriction, String tableName, String typeCode, String mapTableName, String idColumn, String partColumn) {
        appendSrcIdEqId(tableName, typeCode, mapTableName, idColumn);
        whereStr.append(" AND ");

        if (restriction.getValue() instanceof Map.Entry) {
            //Maybe a restriction expression like
            // attribute.map <op> MAP Entry
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) restriction.getValue();
            whereStr.append("(");
            whereStr.append(escapeList("key", ".", delimiter));
            handleValue(mapTableName, "key", entry.getKey(), restriction.getOperator(), restriction.isValueAnAttribute());
            whereStr.append(" AND ");
            whereStr.append(escapeList("value", ".", delimiter));
            handleValue(mapTableName, "value", entry.getValue(), restriction.getOperator(), restriction.isValueAnAttribute());
            whereStr.append(")");
        } else {
            // The column is qualified with the map table, e.g. table "m" and part "key" give
            // "m.key".
            String columnName = mapTableName + "." + partColumn;

            whereStr.append(escapeList(columnName, ".", delimiter));
            handleValue(restriction, mapTableName, columnName);
        }
    }

    /**
     * Writes " JOIN nested ON map.part = nested.id WHERE map.srcid = main.id AND (expression)"
     * into the open subquery, parsing the expression with nestedTypeCode set.
     */
    private void handleNestedMapAttribute(Restriction restriction, String tableName, String typeCode, String mapTableName, String idColumn, String partColumn, ManagedObjectType partType) {
        // Sets nested mode so restrictions in the expression resolve columns against the part
        // type; it is cleared again after parsing.
        nestedTypeCode = partType.getTypeCode();
        final String nestedTableName = InheritanceUtil.getValidPersistenceName(partType.getTypeCode(), typeSystem);
        whereStr.append(" JOIN ").append(escape(nestedTableName));
        whereStr.append(" ON ").append(escape(mapTableName)).append(".").append(escape(partColumn));
        whereStr.append(" = ");
        appendIdColumn(whereStr, nestedTableName, partType.getTypeCode());

        appendSrcIdEqId(tableName, typeCode, mapTableName, idColumn);
        whereStr.append(" AND ");
        parseExpression((CriteriaExpression<?, ?>) restriction.getValue(), nestedTableName);

        nestedTypeCode = null;
    }

    /**
     * Writes the WHERE that ties a child table row to the current object: childTable.idColumn =
     * table.id.
     */
    private void appendSrcIdEqId(String tableName, String typeCode, String mapTableName, String idColumn) {
        whereStr.append(" WHERE ").append(escape(mapTableName));
        whereStr.append(".");
        whereStr.append(escape(idColumn)).append(" = ");
        appendIdColumn(whereStr, tableName, typeCode);
    }

    /**
     * Wraps the value in LIKE wildcards, e.g. STARTS_WITH "ab" gives "ab%", CONTAINS "ab" gives
     * "%ab%"; other operators leave it unchanged.
     */
    private Object adjustValue(Object value, Operator operator) {
        switch (operator) {
            case STARTS_WITH:
                value = value + "%";
                break;

            case ENDS_WITH:
                value = "%" + value;
                break;

            case CONTAINS:
                value = "%" + value + "%";
                break;

            default:
                break;
        }

        return value;
    }

    /**
     * True only for IS_NULL or IS_NOT_NULL with no value; these become EXISTS or NOT EXISTS checks
     * in the map, collection and localized handlers.
     */
    private boolean isNullRestriction(Restriction restriction) {
        return restriction.getValue() == null
                && (Operator.IS_NULL.equals(restriction.getOperator()) || Operator.IS_NOT_NULL.equals(restriction.getOperator()));
    }

    /**
     * Quotes an identifier with the delimiter, e.g. delimiter "`" and "tenant" give "`tenant`".
     */
    private String escape(final String identifier) {
        return delimiter + identifier + delimiter;
    }

    /**
     * Maps an operator to its SQL text; STARTS_WITH, ENDS_WITH and CONTAINS become LIKE, and
     * attributeName is used only by NOT_IN.
     */
    private Object getOperatorStr(final Operator elem, final String attributeName) {
        switch (elem) {
            case STARTS_WITH:
            case ENDS_WITH:
            case CONTAINS:
                return getOperatorStr(Operator.LIKE, attributeName);

            case AND:
                return " AND ";
            case EQ:
                return " = ";
            case NEQ:
                return " <> ";
            case GT:
                return " > ";
            case GE:
                return " >= ";
            case LT:
                return " < ";
            case LE:
                return " <= ";
            case NOT:
                return "NOT ";
            case OR:
                return " OR ";
            case IS_NULL:
                return " IS NULL ";
            case IS_NOT_NULL:
                return " IS NOT NULL ";
            case LIKE:
                return " LIKE ";
            case IN:
                return " IN ";
            case NOT_IN:
                // The column already sits before this text, so "col" plus this gives "col IS NULL
                // OR col NOT IN (...)", which also matches null columns; the enclosing parentheses
                // from handleRestriction keep the OR local.
                return new StringBuilder().append(" IS NULL ").append(" OR ").append(attributeName).append(" NOT IN ").toString();
            default:
                throw new InvalidCriteriaException("Unable to convert operator " + elem);
        }
    }

    /**
     * Exposes the WHERE fragment built so far, including the tenant condition once SQL creation
     * has started.
     */
    String getWhereStr() {
        return this.whereStr.toString();
    }
}
