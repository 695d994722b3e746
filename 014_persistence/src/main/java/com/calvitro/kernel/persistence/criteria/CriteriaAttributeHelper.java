/*
 * Parses criteria attribute expressions such as a.property#propA or a.map:key into their alias,
 * name, value-type and map-part pieces, then resolves them against a criteria and the type system.
 * parse runs first; resolveTypeCode maps the alias to a join's type code, and resolveAttribute
 * looks the name up on that type. The nested classes hold the parse result and print it back in
 * the same syntax.
 */
package com.calvitro.kernel.persistence.criteria;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.Join;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CriteriaAttributeHelper
{
	/**
	 * Indexes of the capturing groups that hold bare values; groups 1, 4, 5 and 7 only wrap the
	 * optional parts together with their separators.
	 */
	private static final int MAP_PART_POS = 8;
	private static final int VALUE_TYPE_POS = 6;
	private static final int NAME_POS = 3;
	private static final int ALIAS_POS = 2;
	private static final String KEY_PATTERN = "key";
	private final TypeSystem typeSystem;

	// parts of attribute
	// group ( 2 ) - alias
	// group ( 3 ) - attribute name
	// group ( 6 ) - parsing of value type
	// group ( 8 )- parsing of map type
	// example: a.property#propA:key
	// alias: a
	// attribute name: property
	// value type: propA
	// map type: key
	private static final Pattern pattern = Pattern
			.compile("(([0-9a-zA-Z$]+)\\.)?([0-9a-zA-Z_$]+)((#([0-9a-zA-Z_$]+))|(:(key|value)))?");

	public CriteriaAttributeHelper(final TypeSystem typeSystem)
	{
		this.typeSystem = typeSystem;
	}

	public ParsedCriteriaAttribute parse(final String attribute)
	{
		final Matcher matcher = pattern.matcher(attribute);
		final boolean matches = matcher.matches();
		// matches() demands that the whole string fit, and # and : are alternatives, so a.x#t:key
		// fails here with IllegalArgumentException; the alias also admits no underscore, unlike
		// the name, so a_b.x fails too.
		Preconditions.checkArgument(matches, "attribute doesn't match pattern: %s", attribute);

		final ParsedCriteriaAttribute result = new ParsedCriteriaAttribute();
		result.setAlias(matcher.group(ALIAS_POS));
		result.setName(matcher.group(NAME_POS));
		result.setValueTypeAttribute(matcher.group(VALUE_TYPE_POS));
		final String keyValue = matcher.group(MAP_PART_POS);
		if (keyValue != null)
		{
			// The regex admits only key or value in this group, so anything not equal to key is
			// the value part.
			final boolean isKey = KEY_PATTERN.equals(keyValue);
			final ParsedMapAttribute mapTypeAttribute = new ParsedMapAttribute(
					isKey ? ParsedMapAttribute.MapAttributePart.KEY : ParsedMapAttribute.MapAttributePart.VALUE);
			result.setMapTypeAttribute(mapTypeAttribute);
		}
		return result;
	}

	public Attribute resolveAttribute(final String attribute, final Criteria criteria)
	{
		final ParsedCriteriaAttribute parsedAttribute = parse(attribute);
		return resolveAttribute(parsedAttribute, criteria);
	}

	public Attribute resolveAttribute(final ParsedCriteriaAttribute parsedAttribute, final Criteria criteria)
	{
		final String typeCode = resolveTypeCode(parsedAttribute, criteria);
		return typeSystem.getManagedObjectType(typeCode).getAttribute(parsedAttribute.getName());
	}

	public String resolveTypeCode(final ParsedCriteriaAttribute parsedAttribute, final Criteria criteria)
	{
		Preconditions.checkArgument(parsedAttribute != null);
		Preconditions.checkArgument(criteria != null);

		String typeCode = criteria.getTypeCode();
		// A missing alias, or one starting with the PROPERTY name, keeps the criteria's root type;
		// any other alias must name a registered join, otherwise IllegalArgumentException is
		// thrown.
		if (parsedAttribute.getAlias() != null && !parsedAttribute.getAlias().startsWith(PropertyAware.PROPERTY.name()))
		{
			final Join join = criteria.getJoinByAlias(parsedAttribute.getAlias());
			Preconditions.checkArgument(join != null, "Invalid join alias: " + criteria);
			typeCode = join.getTypeCode();
		}
		return typeCode;
	}

	public static class ParsedCriteriaAttribute
	{
		private String alias;
		private String name;
		private String valueTypeAttribute;
		private ParsedMapAttribute mapTypeAttribute;

		public String getAlias()
		{
			return alias;
		}

		public void setAlias(final String alias)
		{
			this.alias = alias;
		}

		public String getName()
		{
			return name;
		}

		public void setName(final String name)
		{
			// The pattern never yields an empty name, so this check only takes effect on direct
			// calls.
			Preconditions.checkArgument(StringUtils.isNotBlank(name));
			this.name = name;
		}

		public String getValueTypeAttribute()
		{
			return valueTypeAttribute;
		}

		public void setValueTypeAttribute(final String valueTypeAttribute)
		{
			this.valueTypeAttribute = valueTypeAttribute;
		}

		public ParsedMapAttribute getMapTypeAttribute()
		{
			return mapTypeAttribute;
		}

		public void setMapTypeAttribute(final ParsedMapAttribute mapTypeAttribute)
		{
			this.mapTypeAttribute = mapTypeAttribute;
		}

		@Override
		public String toString()
		{
			// Rebuilds the parsed syntax, so parsing a.property#propA and printing the result
			// gives the same text back.
			return (alias == null ? "" : alias + ".") + name + (valueTypeAttribute == null ? "" : "#" + valueTypeAttribute)
					+ (mapTypeAttribute == null ? "" : ":" + mapTypeAttribute);
		}

		public boolean isSchemalessAttribute()
		{
			// Requires an exact match with the PROPERTY name, while resolveTypeCode skips any
			// alias that merely starts with it.
			return PropertyAware.PROPERTY.name().equals(alias);
		}
	}

	public static class ParsedMapAttribute
	{
		private final MapAttributePart part;

		public ParsedMapAttribute(final MapAttributePart part)
		{
			Preconditions.checkArgument(part != null);
			this.part = part;
		}

		public MapAttributePart getPart()
		{
			return part;
		}

		@Override
		public String toString()
		{
			// Prints the same words the pattern accepts after the colon.
			return part == MapAttributePart.KEY ? KEY_PATTERN : "value";
		}

		public enum MapAttributePart
		{
			KEY, VALUE;
		}
	}

}
