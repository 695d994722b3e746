package com.calvitro.kernel.engine.jdbc.criteria;

import com.google.common.collect.ObjectArrays;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.query.UpdateQuery;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.RestrictionToConditionTypeConverter;
import com.calvitro.kernel.engine.jdbc.query.SqlColumn;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition;
import com.calvitro.kernel.engine.jdbc.query.UpdateStatement;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.collections.CollectionUtils;

@ThreadSafe
public class SqlUpdateQueryConverter {

    private final String delimiter;
    private final TypeSystem typeSystem;
    private final DeploymentService deploymentService;

    public SqlUpdateQueryConverter(TypeSystem typeSystem, DeploymentService deploymentService, String delimiter) {
        this.typeSystem = typeSystem;
        this.deploymentService = deploymentService;
        this.delimiter = delimiter;
    }

    /**
     * Parameters are positional: set-clause values come first, in the map's iteration order, then
     * the tenant, then the where values in list order. This order has to stay in step with the order
     * in which columns and conditions are added below. Only the rows of the given tenant are updated.
     */
    public SqlParameters build(UpdateQuery query, String tenant) {
        Class<? extends ManagedObject> type = query.getType();
        ManagedObjectType managedObjectType = typeSystem.getManagedObjectType(type);
        UpdateStatement updateStatement = new UpdateStatement(deploymentService.getTableName(managedObjectType.getTypeCode()), delimiter);
        Map<AttributeType, Object> setClause = query.getSetClause();
        // values() and entrySet() walk the same unmodified map, so each value here lines up with
        // the column added for it in the loop that follows.
        Object[] objectValues = setClause.values().stream().map(SqlUpdateQueryConverter::toJdbcValue).toArray();
        setClause.entrySet().stream().forEach(
                entry -> {UpdateStatement statement2 = updateStatement.addColumn(deploymentService.getColumnName(managedObjectType.getAttribute(entry.getKey().name())),
                                                                                 entry.getValue());
                        });
        List<CriteriaExpression<String, Object>> where = query.getWhere();
        SqlCondition whereCondition = new SqlCondition(new SqlColumn("tenant", tenant), SqlCondition.ConditionType.EQ);
        objectValues = ObjectArrays.concat(objectValues, tenant);
        if (!Objects.isNull(where) && CollectionUtils.isNotEmpty(where)) {
            for (int i = 0; i < where.size(); i++) {
                CriteriaExpression<String, Object> criteriaExpression = where.get(i);
                Object value = toJdbcValue(criteriaExpression.getRightValue());
                if (value instanceof Object[]) {
                    value = Arrays.stream((Object[]) value).map(SqlUpdateQueryConverter::toJdbcValue).toArray();
                }
                SqlCondition.ConditionType conditionType = RestrictionToConditionTypeConverter.convert(criteriaExpression);
                // An array right value is flattened, so {1, 2} adds two parameters. IS_NULL and
                // IS_NOT_NULL write no placeholder and add none. Any other value, null included,
                // adds exactly one.
                if (conditionType != SqlCondition.ConditionType.IS_NULL && conditionType != SqlCondition.ConditionType.IS_NOT_NULL) {
                    objectValues = (value instanceof Object[]) ? ObjectArrays.concat(objectValues, (Object[])value, Object.class) :
                                   ObjectArrays.concat(objectValues, value);
                }
                // The left value must be a String attribute name; anything else fails with a
                // ClassCastException.
                String columnName = deploymentService.getColumnName(managedObjectType.getAttribute(criteriaExpression.getLeftValue()));
                SqlColumn column = new SqlColumn(columnName, value);
                SqlCondition currentSqlCondition = new SqlCondition(column, conditionType);
                // Conditions are chained with AND in list order, after the tenant's.
                whereCondition.and(currentSqlCondition);
            }
        }
        updateStatement.where(whereCondition);
        String sql = updateStatement.build();
        return new SqlParameters(sql, objectValues);

    }

    /**
     * Enums are bound by their name, as in queries.
     */
    private static Object toJdbcValue(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    /**
     * Only build() creates instances. The parameter array is handed out as-is, so callers share
     * it.
     */
    public static class SqlParameters {

        private final String sql;
        private final Object[] parameters;

        private SqlParameters(String sql, Object[] parameters) {
            this.sql = sql;
            this.parameters = parameters;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getParameters() {
            return parameters;
        }
    }
}
