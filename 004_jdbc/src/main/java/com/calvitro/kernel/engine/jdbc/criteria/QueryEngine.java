/*
 * Runs count and list queries for managed object types over JDBC. Each entry point resolves the
 * query's type to its type code and rewrites the where chain into QueryAttribute form with
 * convertChain. It wraps the result in a SqlQuery, lets SqlQueryConverter render the SQL and
 * parameters, and executes through JdbcTemplate. Two caches are filled lazily per type code and
 * decide which columns are selected and mapped back into EntityRecords. Both caches read the type
 * system and the storage configuration, so those setters must run before the first query.
 * getJoinCodes walks dotted attribute paths to find the types that a where clause reaches.
 */
package com.calvitro.kernel.engine.jdbc.criteria;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.api.query.ChainExpressionImpl;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfiguration;
import com.calvitro.kernel.engine.jdbc.config.PropertiesStorageStrategyConfigurationBuilder;
import com.calvitro.kernel.engine.jdbc.config.PropertyStorageStrategy;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.limit.LimitStatementBuilder;
import com.calvitro.kernel.engine.jdbc.limit.LimitStatementBuilderFactory;
import com.calvitro.kernel.engine.jdbc.rowmapper.EntityRowMapper;
import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.persistence.DefaultValuesService;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.Query;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;
import com.calvitro.kernel.persistence.criteria.QueryProperties;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.xml.AttributeType;
import com.calvitro.kernel.utils.KernelUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class QueryEngine {

	private TypeSystem typeSystem;
	private ValueMapper jdbcValueMapping;
	private SqlQueryConverter sqlQueryConverter;
	private JdbcTemplate jdbcTemplate;
	private DefaultValuesService defaultValuesService;
	private String dbName;
	private PropertiesStorageStrategyConfiguration propConfiguration;

	private static final Logger log = LoggerFactory.getLogger(QueryEngine.class);

	/**
	 * For each type code this cache holds the attributes that have a column of their own:
	 * non-localized atomic, value, enum or foreign-key attributes. One extra map attribute named
	 * schemaless_attrs is added when the type's strategy is BLOB. Entries are never evicted, so
	 * once a code is loaded, later changes to propConfiguration or the type system do not reach
	 * it.
	 */
	private final LoadingCache<String, Iterable<Attribute>> atomicAttributes = CacheBuilder.newBuilder().build(new CacheLoader<String, Iterable<Attribute>>()
	{
		@Override
		public Iterable<Attribute> load(final String key) throws Exception {
			return Iterables.concat(Iterables.filter(typeSystem.getManagedObjectType(key).getAttributes(), new Predicate<Attribute>()
			{
				@Override
				public boolean apply(@Nullable final Attribute input) {
					return !input.getModifierInfo().isLocalized() && (input.isAtomicType() || input.isValueType() ||
							input.isEnum() || input.isAnyForeignKey());
				}
			}), propConfiguration.getStrategyByTypeCode(key) == PropertyStorageStrategy.BLOB ? Arrays.asList(
					new MapAttribute("schemaless_attrs", null, null, null, null, Map.class, "java.lang.String",
							"java.lang.Object", false)) : Lists.newArrayList());
		}
	});

	/**
	 * Builds the select list as a view over the same cached attribute list, pairing each attribute
	 * name with the type code. The selected columns and the attribute list given to
	 * EntityRowMapper in query therefore come in the same order.
	 */
	private final LoadingCache<String, Iterable<AggregateAttribute>> atomicSimpleNames = CacheBuilder.newBuilder().build(new CacheLoader<String, Iterable<AggregateAttribute>>()
	{
		@Override
		public Iterable<AggregateAttribute> load(final String s) throws Exception {
			return Iterables.transform(atomicAttributes.getUnchecked(s), new Function<Attribute, AggregateAttribute>()
			{
				@Nullable
				@Override
				public AggregateAttribute apply(@Nullable final Attribute attribute) {
					return new AggregateAttribute(s, attribute.getName());
				}
			});
		}
	});
	private DeploymentService deploymentService;


	/**
	 * Counts by selecting COUNT over the type's id column, taken from deploymentService, with an
	 * empty order list. The where chain is converted first, and isWithSubTypes is passed through.
	 */
	public long count(final Query query) {
		Preconditions.checkNotNull(query);
		final String parent = typeSystem.getManagedObjectType(query.getType()).getTypeCode();
		final SqlQuery sqlQuery = new SqlQuery(query.getTenant(), parent, convertChain(parent, query.getWhere()), ImmutableList.of(),
				Arrays.asList(new AggregateAttribute(parent, deploymentService.getIdColumnName(parent), AggregateOperator.COUNT)), query.isWithSubTypes());

		final SqlQueryConverter.SqlParameters queryParams = sqlQueryConverter.build(sqlQuery);

		final String sql = queryParams.getSql();
		final Object[] args = queryParams.getParameters();

		log.debug("query sql:{}, params:{}", sql, args);
		// queryForObject requires exactly one row with one column, which a COUNT aggregate with no
		// group by yields.
		return jdbcTemplate.queryForObject(sql, args, Long.class);
	}

	/**
	 * Collects the type codes referenced through dotted attribute paths
	 * in the where clause of the query.
	 * @param query the query to inspect
	 * @return the referenced type codes
	 */
	public Iterable<String> getJoinCodes(final Query query) {
		// Example: for a where on "owner.address.city", where owner references User and address
		// references Address, the walk adds User and Address and then stops at the atomic city. A
		// left value without a dot adds nothing.
		final String typeCode = typeSystem.getManagedObjectType(query.getType()).getTypeCode();
		final ImmutableSet.Builder<String> set = new ImmutableSet.Builder<>();
		// A null where clause returns an empty list and does not build the set.
		if(query.getWhere() == null){
			return ImmutableList.of();
		}
		// Each element is cast to ChainExpression. Its left value may be a String path or a
		// typesystem AttributeType whose name holds the path. Any other left value leaves fields
		// empty.
		for(final Object chainExpression : query.getWhere()){
			final Object left = ((ChainExpression)chainExpression).getLeftValue();
			String[] fields = new String[0];
			if (left instanceof String) {
				fields = ((String) left).split("\\.");
			} else if (left instanceof AttributeType) {
				fields = ((AttributeType) left).getName().split("\\.");
			}
			if(fields.length > 1){
				ManagedObjectType parentType = typeSystem.getManagedObjectType(typeCode);
				for(int j = 0; j < fields.length; j++){
					final Attribute attr = parentType.getAttribute(fields[j]);
					// The walk ends at the first atomic, value or enum attribute. Each earlier
					// step adds the referenced type code, or the element type code for a
					// collection, and moves parentType to it, so the next field is looked up on
					// that type.
					if(attr.isAtomicType() || attr.isValueType() || attr.isEnum()){
						break;
					}
					else{
						final String code = attr instanceof CollectionAttribute ? ((CollectionAttribute)attr).getElementType().getTypeCode() : attr.getReferencedType().getTypeCode();
						set.add(code);
						parentType = typeSystem.getManagedObjectType(code);
					}
				}
			}
		}
		return set.build();
	}

	/**
	 * Selects the atomicSimpleNames columns for the type, applies the query's ordering, and
	 * optionally adds paging. Each row is mapped with EntityRowMapper over the same cached
	 * attribute list.
	 */
	public Iterable<EntityRecord> query(final Query query, final QueryProperties properties) {
		final String parent = typeSystem.getManagedObjectType(query.getType()).getTypeCode();
		// Each OrderBy keeps its attribute and direction but is rebuilt with parent, the resolved
		// type code that is also used for the where chain and the select list.
		final List<OrderBy>collect = Lists.newArrayList(Iterables.transform(KernelUtils.null2Empty(query.getOrderBy()),
            (OrderBy order)->new OrderBy(order.getAttribute(), order.isAscending(), parent)));
		final SqlQuery sqlQuery = new SqlQuery(query.getTenant(), parent, convertChain(parent, query.getWhere()), collect, atomicSimpleNames.getUnchecked(parent),
				query.isWithSubTypes());

		final SqlQueryConverter.SqlParameters queryParams = sqlQueryConverter.build(sqlQuery);

		String sql = queryParams.getSql();
		Object[] args = queryParams.getParameters();
		// mapRowOffset is passed on to EntityRowMapper. It stays 0 unless paging takes a value
		// from the limit builder.
		int mapRowOffset = 0;

		// Apply paging if requested
		if(properties.isPageable()){
			// The limit builder is chosen by dbName, so setDbName must be called before any
			// pageable query. Its values are appended after the converter's parameters, so args
			// always list the converter parameters first and the paging values after them.
			final LimitStatementBuilder limitBuilder = LimitStatementBuilderFactory.limitStatementBuilder(getDbName(), sql, properties);
			sql = limitBuilder.getModifiedStatement();
			args = ArrayUtils.addAll(args, limitBuilder.getModifiedStatementValues().toArray());
			mapRowOffset = limitBuilder.getMapRowOffset();
		}

		log.debug("query sql:{}, params:{}", sql, args);
		return jdbcTemplate.query(sql, args,
				new EntityRowMapper(atomicAttributes.getUnchecked(parent), jdbcValueMapping, typeSystem, defaultValuesService, mapRowOffset));
	}

	/**
	 * Converts a where chain whose left values are String names or api AttributeTypes into one
	 * whose left values are QueryAttributes bound to parent. Operators, right values and
	 * conjunctions are kept. A null where returns null.
	 */
	ChainExpressionImpl<QueryAttribute> convertChain(final String parent, final ChainExpression<?> where) {
		if (where == null) {
			return null;
		}

		final ChainExpressionImpl<QueryAttribute> chain = convertExpression(parent, where);
		// Siblings are linked only after the head exists, because chain.next attaches each
		// converted sibling onto it.
		convertSiblings(parent, where, chain);

		return chain;
	}

	/**
	 * Works depth first. Each sibling is converted, linked to the current chain with its own
	 * preceding conjunction, and then its own siblings are linked to it. Example: head a with
	 * siblings b and c, where b has sibling d, gives a→b, b→d, then a→c.
	 */
	private void convertSiblings(final String parent, final ChainExpression<?> where, final ChainExpressionImpl<QueryAttribute> chain) {
		for (final ChainExpression<?> expression : where.getSiblings()) {
			final ChainExpressionImpl<QueryAttribute> nested = convertExpression(parent, expression);
			chain.next(nested, expression.getPreviousConjuction());
			convertSiblings(parent, expression, nested);
		}
	}

	/**
	 * Returns null when the left value is neither a String nor an api AttributeType. The callers
	 * then pass that null to next or return it as the chain.
	 */
	private ChainExpressionImpl<QueryAttribute> convertExpression(final String parent, final ChainExpression<?> expression) {
		ChainExpressionImpl<QueryAttribute> nested = null;
		if(expression.getLeftValue() instanceof String){
			nested = new ChainExpressionImpl<>(new QueryAttribute(parent, (String) expression.getLeftValue()),
					expression.getOperator(), expression.getRightValue());
		}
		else if(expression.getLeftValue() instanceof com.calvitro.kernel.api.AttributeType){
			nested = new ChainExpressionImpl<QueryAttribute>(new QueryAttribute(parent, ((com.calvitro.kernel.api.AttributeType) expression.getLeftValue()).name()), expression.getOperator(), expression.getRightValue());
		}
		return nested;
	}

	public void setTypeSystem(final TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
	}

	public void setDeploymentService(final DeploymentService deploymentService) {
		this.deploymentService = deploymentService;
	}

	public void setJdbcValueMapping(final ValueMapper jdbcValueMapping) {
		this.jdbcValueMapping = jdbcValueMapping;
	}

	public void setSqlQueryConverter(final SqlQueryConverter sqlQueryConverter) {
		this.sqlQueryConverter = sqlQueryConverter;
	}

	public void setJdbcTemplate(final JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setDefaultValuesService(final DefaultValuesService defaultValuesService) {
		this.defaultValuesService = defaultValuesService;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(final String dbName) {
		this.dbName = dbName;
	}

	/**
	 * Keeps only the configuration built at this moment. A later build() on the builder creates a
	 * new configuration object that this engine never sees.
	 */
	public void setPropConfigurationBuilder(final PropertiesStorageStrategyConfigurationBuilder propConfigurationBuilder) {
		this.propConfiguration = propConfigurationBuilder.getConfiguration();
	}
}
