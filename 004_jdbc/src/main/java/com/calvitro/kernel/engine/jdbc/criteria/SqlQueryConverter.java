/*
 * Turns an SqlQuery over managed object types into SQL text and an ordered parameter array. build
 * looks the SQL up in a cache keyed by a SHA-1 digest of the query's fingerprint, and only on a
 * miss runs buildInternal. buildInternal resolves attribute paths into column names through the
 * type system and deployment service, adds joins for dotted paths and collection attributes, and
 * always limits rows by tenant and by the queried type codes. Columns, conditions and joins carry
 * alias identifiers so each refers to the root table alias a0 or a joined alias a1, a2 and so on.
 * Parameters are gathered from the query on every call rather than from the cache, in the order
 * tenant, type codes, where values, having values.
 */
package com.calvitro.kernel.engine.jdbc.criteria;

import ch.lambdaj.Lambda;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.engine.jdbc.ddl.DeploymentService;
import com.calvitro.kernel.engine.jdbc.query.Select;
import com.calvitro.kernel.engine.jdbc.query.Select.FromAttribute;
import com.calvitro.kernel.engine.jdbc.query.Select.JoinAttribute;
import com.calvitro.kernel.engine.jdbc.query.Select.OrderByAttribute;
import com.calvitro.kernel.engine.jdbc.query.Select.SelectAttribute;
import com.calvitro.kernel.engine.jdbc.query.Select.SelectField;
import com.calvitro.kernel.engine.jdbc.query.SqlColumn;
import com.calvitro.kernel.engine.jdbc.query.SqlColumnList;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition.ConditionType;
import com.calvitro.kernel.engine.jdbc.query.SqlCondition.RelationCondition;
import com.calvitro.kernel.persistence.InheritanceUtil;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.Attribute.RelationType;
import com.calvitro.kernel.typesystem.model.ClassAttribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.TypeSystemType;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.calvitro.kernel.utils.KernelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.codec.digest.DigestUtils;
import org.hamcrest.Matchers;

/**
 * Converts a search criteria for managed object types into an executable
 * SQL statement.
 *
 * Instances of this object are Thread safe.
 */
@ThreadSafe
public class SqlQueryConverter {

	/**
	 * Maps type system attributes to column names, id columns and value-type member columns.
	 */
	private final DeploymentService deploymentService;

	/**
	 * Handed unchanged to Select.build at the end of buildInternal.
	 */
	private final String delimiter;

	/**
	 * Resolves type codes to managed object types or value types while walking dotted attribute
	 * paths.
	 */
	private final TypeSystem typeSystem;
	/**
	 * Maps a digest of a query fingerprint to its SQL; it is built with no size or expiry
	 * settings, so entries stay until the cache is dropped. Two queries with equal fingerprints
	 * always get the same SQL, even if other parts of them differ.
	 */
	private final Cache<String, String> sqlCache = CacheBuilder.newBuilder()
			.<String, String> build();

	/**
	 * @param deploymentService
	 *            needed for the mapping of NFAttributes to DB columns.
	 * @param typeSystem
	 *            needed for the reference of Java attributes
	 * @param delimiter
	 *            the String used at the end of every SQL statement to delimiter
	 *            them from another.
	 */
	public SqlQueryConverter(DeploymentService deploymentService, TypeSystem typeSystem, String delimiter) {
		this.deploymentService = deploymentService;
		this.typeSystem = typeSystem;
		this.delimiter = delimiter;
	}

	/**
	 * builds an executable query based on the given SqlQuery.
	 *
	 * @param query
	 *            the search criteria
	 * @return the query with its parameters; null values are dropped and enums are replaced by their names.
	 */
	public SqlParameters build(final SqlQuery query) {
		String sql = null;
		try {
			// Cache.get runs the Callable only when the key is absent, so buildInternal runs once
			// per distinct fingerprint. The digest bytes are turned into a String with the
			// platform default charset and used only as a key.
			sql = sqlCache.get(new String(DigestUtils.sha(query.fingerPrint().toString())),
					new Callable<String>() {
						@Override
						public String call() throws Exception {
							return buildInternal(query);
						}
					});
		}
		catch (ExecutionException e) {
			// Throwables.propagate always throws, rethrowing the checked ExecutionException
			// wrapped in a RuntimeException, so the return below never sees a null sql from a
			// failed build.
			Throwables.propagate(e);
		}
		// Values are rebuilt on every call, because the cached SQL holds placeholders but no
		// values. Nulls are removed after the enum mapping, so a null right-hand value adds no
		// parameter. An enum such as a constant named ACTIVE is passed as the String "ACTIVE".
		return new SqlParameters(sql,
				Iterables.toArray(Lambda.filter(Matchers.notNullValue(), Iterables.transform(values(query), new Function<Object, Object>() {
					@Nullable
					@Override
					public Object apply(@Nullable Object input) {
						if (input instanceof Enum) {
							return ((Enum) input).name();
						}
						return input;
					}
				})), Object.class));
	}


	/**
	 * @param criteria to check.
	 * @return the tenant, the type codes and all values of the where and having clauses.
	 */
	private Iterable<Object> values(final SqlQuery criteria) {
		// The order follows buildInternal: the tenant equality first, then the typecode IN list,
		// then the where chain, then the having chain. typeCodesForQuery is called again here, so
		// its iteration order must match the call in buildInternal.
		return Iterables.concat(Arrays.asList(criteria.getTenant()), typeCodesForQuery(criteria),
				chainValues(criteria.getWhere()), chainValues(criteria.getHaving()));
	}

	/**
	 * Actual builds the SQL string.
	 *
	 * @param criteria which has to be transformed in a sql string.
	 * @return the sql string.
	 */
	protected String buildInternal(final SqlQuery criteria) {
		final Select select = new Select();

		final Set<String> typeCodes = typeCodesForQuery(criteria);

		// The root table always gets alias a0, which is why dotJoins starts numbering at 1; its
		// alias identifier is the bare type code.
		final FromAttribute from = new FromAttribute(tableName(criteria.getTypeCode()), "a0",
				criteria.getTypeCode());
		select.from(Arrays.asList(from));
		// Each requested attribute is first resolved relative to the root type, then expanded into
		// one or more real columns, because a value-type attribute becomes one column per member;
		// the aggregate operator, identifier and alias are copied onto every SelectAttribute.
		select.select(Iterables.concat(Iterables.transform(fetchNestedAttributes(criteria.getSelect(),
						criteria.getTypeCode()),
				new Function<IdentifiedAttribute, Iterable<SelectAttribute>>() {
					@Nullable
					@Override
					public Iterable<SelectAttribute> apply(@Nullable final IdentifiedAttribute queryAttribute) {
						return Iterables.transform(toRealDbAttributeSelect(queryAttribute),
								new Function<IdentifiedAttribute, SelectAttribute>() {
									@Nullable
									@Override
									public SelectAttribute apply(
											@Nullable final IdentifiedAttribute aggregateAttribute) {
										return new SelectAttribute(
												aggregateAttribute.getAttribute()).setAggregateOperator(
												aggregateAttribute.getOperator()).setAliasIdentifier(
												aggregateAttribute.getIdentifier()).setAlias(
												aggregateAttribute.getAlias());
									}
								});
					}
				})));
		// Joins come from dotted paths in select, group by, where and having, plus primitive pure
		// collections used in where or having.
		select.join(fetchJoins(criteria, from));

		// Every query is restricted to the caller's tenant and to the type codes from
		// typeCodesForQuery, which include subtypes when isWithSubtypes is set; both conditions
		// use the root alias identifier.
		SqlCondition tenantCondition = (new SqlCondition(new SqlColumn("tenant", criteria.getTenant()),
				ConditionType.EQ)).setAliasIdentifier(criteria.getTypeCode())
				.and(new SqlCondition(new SqlColumnList("typecode", new ArrayList<Object>(typeCodes)), ConditionType.IN)
						.setAliasIdentifier(criteria.getTypeCode()));
		select.where(tenantCondition);
		if (criteria.getWhere() != null) {
			// The user's where chain is attached to the condition object already passed to
			// select.where, so it reaches the query only through that shared object.
			tenantCondition.and(mapChain(criteria.getWhere()));
		}

		select.groupBy(Iterables.transform(
				fetchNestedAttributes(criteria.getGroupBy(), criteria.getTypeCode()),
				new Function<IdentifiedAttribute, SelectField>() {
					@Nullable
					@Override
					public SelectField apply(@Nullable final IdentifiedAttribute attribute) {
						// Group-by columns use only the resolved column name; unlike select, a
						// value-type attribute is not expanded into its members here.
						return new SelectField(toRealDbAttribute(attribute).getAttribute()).setAliasIdentifier(
								attribute.getIdentifier());
					}
				}));
		if (criteria.getHaving() != null) {
			select.having(mapChain(criteria.getHaving()));
		}
		select.orderBy(Iterables.transform(criteria.getOrderBy(), new Function<OrderBy, OrderByAttribute>() {
			@Nullable
			@Override
			public OrderByAttribute apply(@Nullable final OrderBy orderBy) {
				// Order-by resolves the attribute path against the OrderBy's own parent code,
				// which also serves as the alias identifier, so it does not go through
				// fetchNestedAttributes.
				return new OrderByAttribute(toRealDbAttribute(orderBy.getAttribute(),
						orderBy.getParentCode()).toString()).setAliasIdentifier(orderBy.getParentCode()).setOrder(
						orderBy.isAscending() ? OrderByAttribute.Order.ASC : OrderByAttribute.Order.DESC);
			}
		}));
		return select.build(delimiter);
	}

	/**
	 * Resolves the column path for the attribute and, when its parent is a value type, prefixes
	 * the name of the owning entity attribute. For example, a value-type member whose parent
	 * attribute is named addr and whose column resolves to city becomes addr_city.
	 */
	protected IdentifiedAttribute toRealDbAttribute(final IdentifiedAttribute attribute) {
		String attributeName = attribute.getAttribute();
		String parent = attribute.getParentCode();
		String fullname = toRealDbAttribute(attributeName, parent).toString();
		if (typeSystem.getTypeForCode(attribute.getParentCode()) instanceof ValueType) {
			fullname = attribute.getParentAttribute().getAttribute() + "_" + fullname;
		}
		return new IdentifiedAttribute(attribute.getParentCode(),
				fullname,
				attribute.getAlias(), attribute instanceof AggregateAttribute ? attribute.getOperator() : null).setIdentifier(
				attribute.getIdentifier());
	}

	/**
	 * Walks a dotted path field by field and joins the column name of each step with underscores.
	 * Inside a value type the parent code stays the same. Inside a managed type the parent moves
	 * to the field's type. A field unknown to a managed type is kept as written and the parent
	 * does not advance. If a type is neither kind, its slot stays null in the array that is
	 * joined.
	 */
	protected CharSequence toRealDbAttribute(final String attributeName, final String typeCode) {
		String[] fields = attributeName.split("\\.");
		String[] partials = new String[fields.length];
		String parent = typeCode;
		for (int i = 0; i < fields.length; i++) {
			TypeSystemType type = typeSystem.getTypeForCode(parent);
			if (type instanceof ValueType) {
				ClassAttribute attribute = ((ValueType) type).getAttribute(fields[i]);
				partials[i] = deploymentService.getColumnName(attribute);
				parent = type.getTypeCode();
			} else if (type instanceof ManagedObjectType) {
				Attribute attribute = ((ManagedObjectType) type).getAttribute(fields[i]);
				if (attribute == null) {
					partials[i] = fields[i];
				} else {
					partials[i] = deploymentService.getColumnName(attribute);
					parent = fieldTypeCode(parent, fields[i]);
				}
			}
		}
		return KernelUtils.join('_', partials);
	}

	/**
	 * Expands one attribute into the real columns it occupies. An unknown attribute on a managed
	 * type passes through unchanged. A value-type attribute yields one entry per member of that
	 * value type, named and aliased by the deployment service, without operator or original alias.
	 * Any other attribute is resolved through toRealDbAttribute.
	 */
	protected Iterable<IdentifiedAttribute> toRealDbAttributeSelect(final IdentifiedAttribute attribute) {
		TypeSystemType typeSystemType = typeSystem.getTypeForCode(attribute.getParentCode());
		if (typeSystemType instanceof ManagedObjectType) {
			Attribute typeAttribute = typeSystem.getManagedObjectType(
					attribute.getParentCode()).getAttribute(attribute.getAttribute());
			if (typeAttribute == null) {
				return Arrays.asList(attribute);
			}
			if (typeAttribute.isValueType()) {
				ImmutableList.Builder<IdentifiedAttribute> list = ImmutableList.builder();
				for (ClassAttribute classAttribute : ((ValueType) typeAttribute.getReferencedType()).getAttributes()) {
					String fullName = deploymentService.getValueTypeMemberColumnNameForEntity(typeAttribute,
							classAttribute.getName());
					list.add(new IdentifiedAttribute(attribute.getParentCode(), fullName,
							fullName).setIdentifier(attribute.getIdentifier()));
				}
				return list.build();
			}
			return Arrays.asList(toRealDbAttribute(attribute));
		} else if (typeSystemType instanceof ValueType) {
			// A member of a value type needs its parent attribute, as set by
			// fetchNestedAttributes, to find the owning entity attribute whose member column is
			// meant.
			String fullName = deploymentService.getValueTypeMemberColumnNameForEntity(
					typeSystem.getManagedObjectType(attribute.getParentAttribute().getParentCode()).getAttribute(
							attribute.getParentAttribute().getAttribute()), attribute.getAttribute());
			return Arrays.asList(new IdentifiedAttribute(attribute.getParentCode(),
					fullName, attribute.getAlias(), attribute.getOperator()
			).setIdentifier(attribute.getIdentifier()));
		}
		return Arrays.asList(toRealDbAttribute(attribute));
	}

	private Set<JoinAttribute> fetchJoins(final SqlQuery criteria, final FromAttribute from) {
		// Joins are ordered and deduplicated by table alias as Strings, so a10 sorts before a2,
		// and two joins with the same alias would keep only the first.
		Set<JoinAttribute> joins = new TreeSet<JoinAttribute>(new Comparator<JoinAttribute>() {
			@Override
			public int compare(final JoinAttribute joinAttribute, final JoinAttribute joinAttribute2) {
				return joinAttribute.getTable().getAlias().compareTo(joinAttribute2.getTable().getAlias());
			}
		});
		// Path joins are created first; the index they return continues the alias numbering, so
		// collection joins never reuse an alias.
		int indexJoins = dotJoins(criteria.getTypeCode(), from, joins, dotJoinAttributes(criteria));
		for (QueryAttribute queryAttribute : Iterables.transform(
				Iterables.concat(KernelUtils.null2Empty(criteria.getWhere()), KernelUtils.null2Empty(criteria.getHaving())),
				new Function<ChainExpression<? extends QueryAttribute>, QueryAttribute>() {
					@Nullable
					@Override
					public QueryAttribute apply(
							@Nullable final ChainExpression<? extends QueryAttribute> input) {
						return input.getLeftValue();
					}
				})) {
			// Only attributes found directly on the root type are checked; a primitive pure
			// collection there is joined through its own table, matching its srcid column to the
			// root id. The join's alias identifier is the type code followed by the attribute
			// name.
			ManagedObjectType parentType = typeSystem.getManagedObjectType(criteria.getTypeCode());
			Attribute attr = parentType.getAttribute(queryAttribute.getAttribute());
			if (attr != null && attr.isPrimitivePureCollection()) {
				joins.add(new JoinAttribute(new FromAttribute(attr.getPersistenceInfo().getName(), "a" + indexJoins++,
						criteria.getTypeCode() + attr.getName()), "srcid", from,
						getIdAttribute(criteria.getTypeCode())));
			}
		}
		return joins;
	}

	/**
	 * @param criteria to calculate the joins
	 * @return all {@link QueryAttribute} of the query; those which have dots will produce joins.
	 */
	protected Iterable<QueryAttribute> dotJoinAttributes(final SqlQuery criteria) {
		// Left-hand sides of where and having are pulled out of each chain expression; a null
		// clause contributes nothing.
		return Iterables.concat(KernelUtils.null2Empty(criteria.getSelect()),
				KernelUtils.null2Empty(criteria.getGroupBy()),
				Iterables.transform(
						Iterables.concat(KernelUtils.null2Empty(criteria.getWhere()),
								KernelUtils.null2Empty(criteria.getHaving())),
						new Function<ChainExpression<? extends QueryAttribute>, QueryAttribute>() {
							@Nullable
							@Override
							public QueryAttribute apply(
									@Nullable
									final ChainExpression<? extends QueryAttribute> input) {
								return input.getLeftValue();
							}
						}));
	}

	/**
	 * @param typeCode   to start the resolve
	 * @param from       the actual from attribute where the join starts
	 * @param joins      the calculated {@link JoinAttribute}. Filled by reference.
	 * @param attributes all {@link QueryAttribute}; every dot will produce a join.
	 * @return the next free join index.
	 */
	protected int dotJoins(final String typeCode, final FromAttribute from, final Set<JoinAttribute> joins,
	                       final Iterable<QueryAttribute> attributes) {
		// Alias numbering starts at 1 because a0 is the root table from buildInternal.
		int indexJoin = 1;
		FromAttribute prevFrom;
		for (QueryAttribute attribute : attributes) {
			// Each attribute path starts again from the root table, so two paths through the same
			// relation, such as a.x and a.y, each get their own join with different aliases, for
			// example a1 and a2, both with alias identifier Ta.
			prevFrom = from;
			String[] fields = attribute.getAttribute().split("\\.");
			// A path without a dot needs no join; the last field of a dotted path is the column
			// itself, so only the fields before it are walked.
			if (fields.length <= 1) {
				continue;
			}
			StringBuilder aliasIdentifier = new StringBuilder(typeCode);
			String parentCode = typeCode;
			for (int j = 0; j < fields.length - 1; j++) {
				Attribute attr = typeSystem.getManagedObjectType(parentCode).getAttribute(fields[j]);
				if (attr.isValueType()) {
					// A value type lives in the current table rather than in a table of its own,
					// so no join is added. Instead, the declaring attribute's name is appended to
					// the current table's alias identifier, which may be the shared root from, and
					// the walk stops.
					prevFrom.setAliasIdentifier(prevFrom.getAliasIdentifier() + attr.getDeclaringAttribute().getName());
					break;
				}
				String code = typeCode(attr);
				// The identifier grows with each step, so for T and the path a.b.c the steps are
				// tagged Ta and then Tab.
				aliasIdentifier.append(attr.getName());
				if (attr.isAnyForeignKey()) {
					// A foreign key joins the target table on its id column to the foreign-key
					// column of the previous table.
					FromAttribute newFrom = new FromAttribute(tableName(code), "a" + indexJoin++,
							aliasIdentifier.toString());
					joins.add(
							new JoinAttribute(newFrom, getIdAttribute(code), prevFrom,
									deploymentService.getColumnName(parentCode, fields[j])));
					prevFrom = newFrom;
				}
				// A one-to-many collection joins the element table on the counterpart's column to
				// the previous table's id.
				if (attr.isCollection() && attr.getRelationEnd().getRelationType() == RelationType.one2many) {
					FromAttribute newFrom = new FromAttribute(tableName(code), "a" + indexJoin++,
							aliasIdentifier.toString());
					joins.add(
							new JoinAttribute(newFrom,
									deploymentService.getColumnName(attr.getRelationEnd().getCounterPart()), prevFrom,
									getIdAttribute(parentCode)));
					prevFrom = newFrom;
				} else if (attr.isCollection() && attr.getRelationEnd().getRelationType() == RelationType.many2many) {
					// A many-to-many relation goes through a link table named by the owning side.
					// The owner links the previous id through srcid and the element id through
					// destid, and the non-owner the other way round. Both new tables get the same
					// alias identifier.
					String m2mtable = attr.getRelationEnd().isOwner() ? attr.getPersistenceInfo().getName() : attr.getRelationEnd().getCounterPart().getPersistenceInfo().getName();
					FromAttribute m2mfrom = new FromAttribute(m2mtable, "a" + indexJoin++,
							aliasIdentifier.toString());
					joins.add(new JoinAttribute(m2mfrom, attr.getRelationEnd().isOwner() ? "srcid" : "destid", prevFrom, getIdAttribute(parentCode)));
					FromAttribute newFrom = new FromAttribute(tableName(code), "a" + indexJoin++,
							aliasIdentifier.toString());
					joins.add(new JoinAttribute(newFrom, getIdAttribute(code), m2mfrom, attr.getRelationEnd().isOwner() ? "destid" : "srcid"));
					prevFrom = newFrom;
				}
				parentCode = code;
			}
		}
		// Returned so that fetchJoins can keep numbering after the last alias used here.
		return indexJoin;
	}

	/**
	 * @param attr the attribute to calculate the typecode of.
	 * @return based on the type of the {@link Attribute} the typecode will delivered;
	 */
	String typeCode(final Attribute attr) {
		// A collection resolves to its element type, anything else to its referenced type.
		return attr instanceof CollectionAttribute ? ((CollectionAttribute) attr).getElementType().getTypeCode() :
				attr.getReferencedType().getTypeCode();
	}

	/**
	 * Resolves the fields contained in the SqlQuery to their real field names, taking into accounts joins within the tables.
	 *
	 * @param attributes the fields to check.
	 * @param typeCode   the typecode where the attributes starts to be searched.
	 * @return the iterable of identified attributes.
	 */
	private Iterable<IdentifiedAttribute> fetchNestedAttributes(final Iterable<? extends QueryAttribute> attributes, final String typeCode) {
		ArrayList<IdentifiedAttribute> ret = new ArrayList<IdentifiedAttribute>();
		String latestType = typeCode;
		// Every attribute is resolved from the root type code; latestType is never reassigned.
		for (QueryAttribute attribute : KernelUtils.null2Empty(attributes)) {
			String[] fields = attribute.getAttribute().split("\\.");
			AggregateOperator op = null;
			if (attribute instanceof AggregateAttribute) {
				op = ((AggregateAttribute) attribute).getOperator();
			}
			IdentifiedAttribute newAtt = null;
			Attribute attr = typeSystem.getManagedObjectType(latestType).getAttribute(fields[0]);
			// The identifier is the type code plus the path without its last field, so attributes
			// sharing a path prefix share an identifier.
			String identifier = typeCode + KernelUtils.join(Arrays.copyOf(fields, fields.length - 1));
			if (attr == null || attr.isValueType()) {
				// Unknown or value-type first fields keep the whole dotted name relative to the
				// root type, leaving column resolution to later steps.
				newAtt = new IdentifiedAttribute(latestType, attribute.getAttribute(), attribute.getAlias(), op).setIdentifier(identifier);
			} else {
				if (attr.isPrimitivePureCollection()) {
					// A primitive pure collection is read from its collection table's destid
					// column; the identifier gains the last field so it matches that table's join,
					// and the alias is dropped.
					newAtt = new IdentifiedAttribute(latestType, "destid", op
					).setIdentifier(identifier + fields[fields.length - 1]);
				} else {
					// The last field is resolved against the type that owns it, found by walking
					// the path.
					newAtt = new IdentifiedAttribute(typeCodes(fields, typeCode)[fields.length - 1],
							fields[fields.length - 1],
							attribute.getAlias(), op).setIdentifier(identifier);
					if (fields.length > 1) {
						if (!(attr instanceof CollectionAttribute)) {
							// For a non-collection path the parent attribute records the first
							// field's referenced type code together with the name of the
							// next-to-last field; toRealDbAttributeSelect and toRealDbAttribute
							// read it when the owner is a value type.
							newAtt.setParentAttribute(new QueryAttribute(attr.getReferencedType().getTypeCode(),
									fields[fields.length - 2]));

						}
					}
				}
			}
			ret.add(newAtt);
		}
		return ret;
	}

	/**
	 * @param fields   to start the calculation from.
	 * @param typeCode to start the calculation with.
	 * @return the calculated typecodes, based in the original typecode.
	 */
	private String[] typeCodes(final String[] fields, final String typeCode) {
		// codes[i] is the type that owns fields[i]. For T and a.b.c the result is T, the type of
		// T.a, then the type of that type's b; the last field itself is never resolved, so it may
		// be a primitive.
		String[] codes = new String[fields.length];
		codes[0] = typeCode;
		String latest = typeCode;
		for (int i = 1; i < fields.length; i++) {
			latest = fieldTypeCode(latest, fields[i - 1]);
			codes[i] = latest;
		}
		return codes;
	}

	protected String getIdAttribute(final String typeCode) {
		return deploymentService.getIdColumnName(typeCode);
	}

	protected String fieldTypeCode(final String parentCode, final String field) {
		ManagedObjectType parent = typeSystem.getManagedObjectType(parentCode);
		Attribute attribute = parent.getAttribute(field);
		// The field must exist on the managed type; the lookup result is used without a null
		// check.
		return attributeTypeCode(attribute);
	}

	private String attributeTypeCode(final Attribute attribute) {
		if (attribute.isCollection()) {
			return ((CollectionAttribute) attribute).getElementType().getTypeCode();
		}
		return attribute.getReferencedType().getTypeCode();
	}

	protected String tableName(final String typeCode) {
		// The table name comes from InheritanceUtil, so types stored in a shared inheritance table
		// are queried through it.
		return InheritanceUtil.getValidPersistenceName(typeCode, typeSystem);
	}

	protected Set<String> typeCodesForQuery(final SqlQuery criteria) {
		// These codes feed both the typecode IN condition and the parameter list, so both calls
		// must return them in the same order.
		return InheritanceUtil.getTypeCodesForQuery(criteria.getTypeCode(), criteria.isWithSubtypes(), typeSystem);
	}

	/**
	 * Based on the chain of {@link ChainExpression},build
	 * a executable where statement.
	 *
	 * @param where the expressions
	 * @return the expressions transformed to the {@link SqlCondition} fo execution.
	 */
	private SqlCondition mapChain(final ChainExpression<? extends QueryAttribute> where) {
		// Builds the condition for this expression, then maps each sibling recursively and links
		// it. The sibling's conjunction is looked up by name in RelationCondition, and
		// Enum.valueOf throws IllegalArgumentException if a name is missing.
		SqlCondition condition = toSqlCondition(where);
		for (ChainExpression<? extends QueryAttribute> chain : where.getSiblings()) {
			SqlCondition next = mapChain(chain);
			condition.next(next, RelationCondition.valueOf(chain.getPreviousConjuction().name())
			);
		}
		return condition;
	}

	private SqlCondition toSqlCondition(final ChainExpression<? extends QueryAttribute> chainExpressions) {
		// The left attribute is resolved relative to its own parent code and only the first,
		// single resolved entry is used.
		IdentifiedAttribute lastNested = fetchNestedAttributes(Arrays.asList(chainExpressions.getLeftValue()),
				chainExpressions.getLeftValue().getParentCode()).iterator().next();
		SqlColumn column = null;
		// An array right-hand value becomes a column list, matching chainValues, which flattens
		// the same array into one parameter per element.
		if (chainExpressions.getRightValue() != null && chainExpressions.getRightValue().getClass().isArray()) {
			column = new SqlColumnList(toRealDbAttribute(lastNested).getAttribute(),
					Arrays.asList((Object[]) chainExpressions.getRightValue()));
		} else {
			column = new SqlColumn(toRealDbAttribute(lastNested).getAttribute(), chainExpressions.getRightValue());
		}
		// The operator is mapped by name onto ConditionType, so every operator used needs a
		// constant of the same name there.
		SqlCondition condition = new SqlCondition(column, ConditionType.valueOf(chainExpressions.getOperator().name()))
				.setAliasIdentifier(lastNested.getIdentifier());
		if (chainExpressions.getLeftValue() instanceof AggregateAttribute) {
			condition.setAggregateOperator(((AggregateAttribute) chainExpressions.getLeftValue()).getOperator());
		}
		return condition;
	}

	/**
	 * Collects the right-hand values of the chain; array values are flattened.
	 */
	private Iterable chainValues(final ChainExpression<?> chainExpression) {
		if (chainExpression == null) {
			return Lists.newArrayList();
		}
		// Iterating a chain yields each of its expressions; a null right value is still added here
		// and later removed by build.
		ArrayList listWhere = new ArrayList();
		for (ChainExpression e : chainExpression) {
			if (e.getRightValue() != null && e.getRightValue().getClass().isArray()) {
				Collections.addAll(listWhere, (Object[]) e.getRightValue());
			} else {
				listWhere.add(e.getRightValue());
			}
		}
		return listWhere;
	}

	/**
	 * Represents a query string and they values.
	 */
	public static class SqlParameters {

		/**
		 * SQL text with placeholders; its parameters are listed in the order build gathers them.
		 */
		private final String sql;
		private final Object[] parameters;

		/**
		 * Private, so only build creates instances.
		 */
		private SqlParameters(final String sql, final Object[] parameters) {
			this.sql = sql;
			this.parameters = parameters;
		}

		public String getSql() {
			return this.sql;
		}

		public Object[] getParameters() {
			return this.parameters;
		}

	}

	/**
	 * An aggregate attribute tagged with the alias identifier that ties its column or condition to
	 * a table alias built in dotJoins or fetchJoins.
	 */
	static class IdentifiedAttribute extends AggregateAttribute {
		private String identifier;

		public IdentifiedAttribute(final String parent, final String attribute) {
			super(parent, attribute);
		}

		public IdentifiedAttribute(final String parent, final String attribute, final AggregateOperator operator) {
			super(parent, attribute, operator);
		}

		public IdentifiedAttribute(final String parent, final String attribute, final String alias,
		                           final AggregateOperator operator) {
			super(parent, attribute, alias, operator);
		}

		public IdentifiedAttribute(final String parent, final String attribute, final String alias) {
			super(parent, attribute, alias);
		}

		public String getIdentifier() {
			return identifier;
		}

		/**
		 * Returns this so that construction and tagging can be chained in one expression.
		 */
		public IdentifiedAttribute setIdentifier(final String identifier) {
			this.identifier = identifier;
			return this;
		}
	}
}
