/*
 * Describes a query over one type code through the parts that go beyond the inherited Criteria: a
 * where chain, group-by attributes, a having chain, the selected aggregate attributes and a
 * separately set from identifier. The constructors pass the type code, tenant, joins, ordering,
 * ttl and cache flag up to Criteria and keep the query parts here. fingerPrint reduces the query
 * to a character sequence built from these parts, running select, groupBy and orderBy elements
 * through the shared transformer. toString renders a readable form with select and groupBy sorted
 * by their text.
 */
package com.calvitro.kernel.engine.jdbc.criteria;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Join;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.query.ChainExpression;
import com.calvitro.kernel.api.query.ChainExpressionImpl;
import com.calvitro.kernel.api.query.FingerPrint;
import com.calvitro.kernel.persistence.criteria.AggregateAttribute;
import com.calvitro.kernel.persistence.criteria.QueryAttribute;

import java.util.List;

import javax.annotation.Nullable;

import static com.google.common.base.Joiner.on;
import static com.google.common.collect.Iterables.transform;
import static com.calvitro.kernel.utils.KernelUtils.concat;
import static com.calvitro.kernel.utils.KernelUtils.null2Empty;

public class SqlQuery extends Criteria implements FingerPrint {

  /**
   * One Transformer instance is reused by fingerPrint for the select, groupBy and orderBy
   * elements.
   */
  final Transformer function = new Transformer();

  private ChainExpression<QueryAttribute> where;
  private Iterable<QueryAttribute> groupBy;
  private ChainExpression<AggregateAttribute> having;
  private Iterable<AggregateAttribute> select;
  /**
   * Set only through setFromIdentifier, so it stays null until then, and it enters neither
   * fingerPrint nor toString.
   */
  private String fromIdentifier;

  public SqlQuery(String tenant, String typeCode, List<Join> joins, ChainExpression<QueryAttribute> where, List<OrderBy>
          orderBy, Iterable<AggregateAttribute> select, Iterable<QueryAttribute> groupBy, ChainExpression having,
                  long ttl, boolean cachable) {
    // This constructor always fixes the subtype flag to false and passes null for three other
    // Criteria arguments.
    super(typeCode, tenant, false, joins, null, null, orderBy, null, cachable,
            ttl);
    this.where = where;
    this.select = select;
    this.groupBy = groupBy;
    // The raw ChainExpression parameter is stored unchecked as a chain of aggregate attributes.
    this.having = having;
  }

  public SqlQuery(String tenant, String typeCode, ChainExpressionImpl<QueryAttribute> where, List<OrderBy> orderBy,
                  Iterable<AggregateAttribute> select, boolean withSubTypes) {
    // Here joins are null, caching is off and ttl is 0, while groupBy and having stay null, which
    // fingerPrint treats as empty.
    super(typeCode, tenant, withSubTypes, null, null, null, orderBy, null, false, 0);
    this.where = where;
    this.select = select;
  }

  public ChainExpression<QueryAttribute> getWhere() {
    return where;
  }

  public Iterable<QueryAttribute> getGroupBy() {
    return groupBy;
  }

  public ChainExpression<AggregateAttribute> getHaving() {
    return having;
  }

  public Iterable<AggregateAttribute> getSelect() {
    return select;
  }

  /**
   * Joins type code, subtype flag, select, where, groupBy, having and orderBy in this fixed order,
   * and null parts count as empty. Where and having enter through their own fingerprint, which
   * keeps the chain's nesting. Reordering the steps changes every fingerprint. Tenant, joins and
   * limit do not enter the value.
   */
  @Override
  public CharSequence fingerPrint() {
    // The capacity of 123 only presizes the builder, and the closing brace is appended after all
    // parts.
    return new StringBuilder(123)
            .append(getTypeCode())
            .append(isWithSubtypes())
            .append(concat(transform(null2Empty(getSelect()), function)))
            .append(getWhere() == null ? "" : getWhere().fingerPrint())
            .append(concat(transform(null2Empty(getGroupBy()), function)))
            .append(getHaving() == null ? "" : getHaving().fingerPrint())
            .append(concat(transform(null2Empty(getOrderBy()), function)))
            .append('}');
  }

  @Override
  public String toString() {


    // Select and groupBy come out sorted, while where, having and the inherited parts print
    // through their own toString.
    return
            "[select=" + toString(select) + ", "
            + getTenant() + ", " +
            "where=" + where + ", groupBy=" + toString(groupBy) + ", having=" + having + ", " +
                    "orderBy=" + super.getOrderBy() + ", limit=" + super.getLimit() + ", typeCode=" + super.getTypeCode() + ", " +
                    "withSubtypes=" + super.isWithSubtypes() + ", attributes=" + super.getAttributes() + ", joins=" + super.getJoins() + "]";

  }

  /**
   * Returns the empty string for null. Otherwise it copies the elements, sorts them by their
   * toString and joins them with commas, so attributes printing as "b" and "a" give "a,b" whatever
   * their input order.
   */
  private String toString(Iterable<? extends QueryAttribute> iterable) {
    if (iterable == null) {
      return "";
    } else {

      return on(",").join(transform(Ordering.usingToString().immutableSortedCopy(Lists.newArrayList(iterable)), new Function<QueryAttribute, String>() {
        @Nullable
        @Override
        public String apply(@Nullable QueryAttribute input) {
          return input.toString();
        }
      }));
    }
  }

  public String getFromIdentifier() {
    return fromIdentifier;
  }

  public void setFromIdentifier(String fromIdentifier) {
    this.fromIdentifier = fromIdentifier;
  }
}
