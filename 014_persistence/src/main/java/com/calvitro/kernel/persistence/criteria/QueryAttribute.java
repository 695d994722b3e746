/*
 * Names an attribute of a type for query building, optionally under an alias and linked to a
 * parent attribute, and derives a fingerprint from its fields.
 */
package com.calvitro.kernel.persistence.criteria;

import com.calvitro.kernel.api.query.FingerPrint;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class QueryAttribute implements FingerPrint
{
	protected final String parentCode;
	protected final String attribute;
	protected final String alias;
	protected QueryAttribute parentAttribute;

	public QueryAttribute(final String type, final String attribute)
	{
		// Delegates with a null alias.
		this(type, attribute, null);
	}

	public QueryAttribute(final String type, final String attribute, final String alias)
	{
		this.parentCode = type;
		this.attribute = attribute;
		this.alias = alias;
	}

	public String getParentCode()
	{
		return parentCode;
	}

	public String getAttribute()
	{
		return attribute;
	}

	public String getAlias()
	{
		return alias;
	}


	public QueryAttribute getParentAttribute()
	{
		return parentAttribute;
	}

	public void setParentAttribute(final QueryAttribute parentAttribute)
	{
		this.parentAttribute = parentAttribute;
	}

	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	@Override
	public CharSequence fingerPrint()
	{
		// Joins parentCode, attribute and alias and adds a closing brace, printing nulls as null:
		// Order and total with no alias give Ordertotalnull}. The mutable parent link takes no
		// part.
		return new StringBuilder(123).append(parentCode).append(attribute).append(alias).append('}');
	}
}
