/*
 * Builds a criteria query for one type code and runs it through the persistence manager. where,
 * and and or first send each restriction through parseRestriction. That method walks compound
 * expressions recursively and rebuilds each leaf restriction. It resolves the attribute against
 * the type system, defaults or drops the locale, and converts raw values into the attribute's
 * target types: value-type members, map keys or values, collection elements and arrays. Ordering,
 * limits, joins, join conditions and cache settings go straight to the CriteriaQueryBuilder, which
 * holds all the mutable state. The result methods pass this query object to the persistence
 * manager's search.
 */
package com.calvitro.kernel.services.query;

import com.google.common.base.Preconditions;
import com.calvitro.commons.context.LocaleService;
import com.calvitro.kernel.api.AttributeType;
import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.CriteriaQuery;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.Page;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.PropertyAware;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.api.Restriction;
import com.calvitro.kernel.api.exceptions.AmbiguousIdentifierException;
import com.calvitro.kernel.api.exceptions.ManagedObjectNotFoundException;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.persistence.criteria.CriteriaAttributeHelper;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.AbstractTypeSystemType;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ClassAttribute;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;
import com.calvitro.kernel.typesystem.model.MapAttribute;
import com.calvitro.kernel.typesystem.model.ValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class CriteriaQueryImpl<T> implements CriteriaQuery<T>
{
	/**
	 * Accumulates everything set on this query. getCriteria and toString read its current
	 * criteria.
	 */
	private final CriteriaQueryBuilder builder;
	private final PersistenceManager persistenceManager;
	private final TypeSystem typeSystem;
	private final LocaleService localeService;
	private final String typeCode;
	private final ValueConverter converter;
	/**
	 * Parses attribute paths and resolves them against the criteria built so far.
	 */
	private final CriteriaAttributeHelper attributeHelper;

	/**
	 * Only typeSystem and persistenceManager are checked for null. A null localeService or
	 * converter fails later, when a localized attribute needs a default locale or a value has to
	 * be converted.
	 */
	public CriteriaQueryImpl(PersistenceManager persistenceManager, TypeSystem typeSystem, LocaleService localeService, ValueConverter converter, String typeCode, String tenant, boolean withSubtypes)
	{
		if (typeSystem == null || persistenceManager == null)
		{
			throw new IllegalArgumentException("Initialization failed : " + typeSystem + ", " + persistenceManager);
		}
		this.persistenceManager = persistenceManager;
		this.typeCode = typeCode;
		this.builder = new CriteriaQueryBuilder(typeCode, tenant, withSubtypes);
		this.typeSystem = typeSystem;
		this.localeService = localeService;
		this.converter = converter;
		this.attributeHelper = new CriteriaAttributeHelper(typeSystem);
	}

	@Override
	public CriteriaQuery<T> where(CriteriaExpression<?, ?> restriction)
	{
		// A null restriction reaches the builder as null, because parseRestriction returns null
		// for it.
		this.builder.where(parseRestriction(restriction));
		return this;
	}

	@Override
	public CriteriaQuery<T> and(CriteriaExpression<?, ?> restriction)
	{
		this.builder.and(parseRestriction(restriction));
		return this;
	}

	@Override
	public CriteriaQuery<T> or(CriteriaExpression<?, ?> restriction)
	{
		this.builder.or(parseRestriction(restriction));
		return this;
	}

	private CriteriaExpression<?, ?> parseRestriction(CriteriaExpression<?, ?> restriction)
	{
		return parseRestriction(restriction, null);
	}

	private CriteriaExpression<?, ?> parseRestriction(CriteriaExpression<?, ?> restriction, ManagedObjectType nestedType)
	{
		if (restriction == null)
		{
			return null;
		}

		// Compound expressions keep their operator. Both sides are parsed with the same
		// nestedType, so nesting of any depth is rebuilt leaf by leaf.
		if (restriction.isCompound())
		{
			CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>> expression = (CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>>) restriction;
			return parseCompoundExpression(expression, nestedType);
		}
		else
		{
			return parseAttributeRestriction((Restriction) restriction, nestedType);
		}
	}

	private CriteriaExpression<?, ?> parseCompoundExpression(CriteriaExpression<CriteriaExpression<?, ?>, CriteriaExpression<?, ?>> expression, ManagedObjectType nestedType)
	{
		return RawRestrictions.createCompoundExpression(parseRestriction(expression.getLeftValue(), nestedType), parseRestriction(expression.getRightValue(), nestedType),
				expression.getOperator());
	}

	/**
	 * Restrictions whose value is another attribute, and NEAR or WITHIN restrictions, are returned
	 * unchanged, so their values are never converted. All others are rebuilt as a new restriction,
	 * and the input is not modified.
	 */
	protected Restriction parseAttributeRestriction(Restriction restriction, ManagedObjectType nestedType)
	{
		if (restriction == null)
		{
			return null;
		}
		else if (restriction.isValueAnAttribute())
		{
			return restriction;
		}
		else if (restriction.getOperator() == Operator.NEAR || restriction.getOperator() == Operator.WITHIN)
		{
			return restriction;
		}

		String attribute = restriction.getAttribute();
		Locale locale = restriction.getLocale();
		Attribute attributeDef = null;
		Object value = restriction.getValue();

		if (attribute != null)
		{
			CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttr = attributeHelper.parse(attribute);

			// Inside a map part that refers to a managed-object type, the name is looked up on
			// that type. Otherwise the helper resolves it against the criteria already in the
			// builder, so the result can depend on what was added before.
			if (nestedType != null)
			{
				attributeDef = nestedType.getAttribute(parsedAttr.getName());
			}
			else
			{
				attributeDef = attributeHelper.resolveAttribute(parsedAttr, this.builder.getCriteria());
			}

			// An attribute unknown to the type system is prefixed with the PROPERTY name and a
			// dot, and its value passes through unconverted.
			if (attributeDef == null)
			{
				attribute = PropertyAware.PROPERTY.name() + "." + attribute;
			}
			else
			{
				// A localized attribute with no locale gets the current locale from the locale
				// service.
				if (attributeDef.getModifierInfo().isLocalized() && locale == null)
				{
					locale = localeService.getCurrentLocale();
				}
				else if (!attributeDef.getModifierInfo().isLocalized() && locale != null)
				{
					// a locale on a non-localized attribute is ignored
					locale = null;
				}

				// For a value-type attribute, the value is converted to the Java class of the
				// member named by the value-type part of the path. A missing member makes
				// Preconditions throw IllegalArgumentException naming the type code and the
				// member.
				if (attributeDef.isValueType())
				{
					ValueType valueType = (ValueType) attributeDef.getReferencedType();
					ClassAttribute classAttribute = valueType.getAttribute(parsedAttr.getValueTypeAttribute());
					Preconditions.checkArgument(classAttribute != null, "ValueType member does not exist: %s.%s", valueType.getTypeCode(), parsedAttr.getValueTypeAttribute());
					value = converter.convertToAtomicType(classAttribute.getClazz(), value);
				}
				else if (attributeDef.isMap())
				{
					value = parseMapAttribute((MapAttribute) attributeDef, value, parsedAttr);
				}
				else
				{
					// Plain and collection attributes go through convertValue(Attribute), which
					// also expands arrays.
					value = convertValue(attributeDef, value);
				}
			}
		}

		return RawRestrictions.createRestriction(attribute, restriction.getOperator(), value, locale);
	}

	/**
	 * Handles three cases. A Map.Entry value gets its key and its value converted separately,
	 * using the map's key and value types. A nested CriteriaExpression is parsed recursively, with
	 * the referenced type as nestedType only when that type is a managed-object type. Any other
	 * value is converted with the type of the map part named in the path.
	 */
	private Object parseMapAttribute(MapAttribute attributeDef, Object value, CriteriaAttributeHelper.ParsedCriteriaAttribute parsedAttr)
	{
		Object converted = value;
		CriteriaAttributeHelper.ParsedMapAttribute mapAttr = parsedAttr.getMapTypeAttribute();

		if (converted instanceof Map.Entry)
		{
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) converted;
			final Object key = this.converter.convertRawValueToTarget(attributeDef.getKeyReference(), entry.getKey());
			final Object val = this.converter.convertRawValueToTarget(attributeDef.getValueReference(), entry.getValue());
			// unmodifiable view
			converted = new Map.Entry<Object, Object>()
			{

				@Override
				public Object getKey()
				{
					return key;
				}

				@Override
				public Object getValue()
				{
					return val;
				}

				@Override
				public Object setValue(Object value)
				{
					throw new UnsupportedOperationException();
				}
			};
		}
		else
		{
			// Any part other than KEY selects the map's value type.
			AbstractTypeSystemType type = mapAttr.getPart() == CriteriaAttributeHelper.ParsedMapAttribute.MapAttributePart.KEY ? attributeDef.getKeyReference() : attributeDef.getValueReference();
			if (converted instanceof CriteriaExpression)
			{
				ManagedObjectType refType = null;
				// Non-managed types leave nestedType null, so nested attributes are resolved
				// against the builder's criteria instead.
				if (type instanceof ManagedObjectType)
				{
					refType = (ManagedObjectType) type;
				}
				converted = parseRestriction((CriteriaExpression<?, ?>) converted,
						refType);
			}
			else
			{
				converted = convertValue(type, converted);
			}
		}

		return converted;
	}

	/**
	 * An array becomes a List, not an array. For example, Object[]{"1","2"} on a collection
	 * attribute yields a two-element list, each element converted to the collection's element
	 * type. On a non-collection attribute the elements use the referenced type. A non-array value
	 * is converted against the attribute itself.
	 */
	private Object convertValue(Attribute attribute, Object value)
	{
		Object result;
		if (value instanceof Object[])
		{
			List<Object> list = new ArrayList<Object>();
			AbstractTypeSystemType type = attribute.isCollection() ? ((CollectionAttribute) attribute).getElementType() : attribute.getReferencedType();

			for (Object element : (Object[]) value)
			{
				list.add(this.converter.convertRawValueToTarget(type, element));
			}
			result = list;

		}
		else
		{
			result = this.converter.convertRawValueToTarget(attribute, value);

		}

		return result;
	}

	/**
	 * Same array-to-list rule as the Attribute overload, but every element uses the one given
	 * type. The map-part conversions rely on this.
	 */
	private Object convertValue(AbstractTypeSystemType type, Object value)
	{
		Object result;
		if (value instanceof Object[])
		{
			List<Object> list = new ArrayList<Object>();

			for (Object element : (Object[]) value)
			{
				list.add(this.converter.convertRawValueToTarget(type, element));
			}
			result = list;
		}
		else
		{
			result = this.converter.convertRawValueToTarget(type, value);
		}

		return result;
	}

	@Override
	public List<T> resultList()
	{
		// FIXME -- NOT THREAD SAFE!
		return this.persistenceManager.search((CriteriaQuery) this);
	}



	public Page<T> resultList(Pageable pageRequest)
	{
		// Paging is left entirely to the persistence manager; only the page request is passed
		// along.
		return this.persistenceManager.search((CriteriaQuery) this, pageRequest);
	}

	/**
	 * Throws ManagedObjectNotFoundException when nothing matches, whereas optionalUniqueResult
	 * returns null. Both throw AmbiguousIdentifierException for more than one match.
	 */
	public T uniqueResult()
	{
		return internalUniqueResult(true);
	}

	@Override
	public T optionalUniqueResult()
	{
		return internalUniqueResult(false);
	}

	@Override
	public String getTypeCode()
	{
		return this.typeCode;
	}

	@Override
	public Criteria getCriteria()
	{
		// FIXME -- NOT THREAD SAFE!
		return this.builder.getCriteria();
	}

	@Override
	public CriteriaQuery<T> order(final String attribute)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.order(attribute, true);
		return this;
	}

	@Override
	public <MANAGED extends ManagedObject, ATTRIBUTE> CriteriaQuery<T> order(AttributeType<MANAGED, ATTRIBUTE> attributeType)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.order(attributeType.name(), true);
		return this;
	}

	@Override
	public CriteriaQuery<T> order(final String attribute, boolean ascending)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.order(attribute, ascending);
		return this;
	}

	@Override
	public <MANAGED extends ManagedObject, ATTRIBUTE> CriteriaQuery<T> order(AttributeType<MANAGED, ATTRIBUTE> attributeType, boolean ascending)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.order(attributeType.name(), ascending);
		return this;
	}


	@Override
	public CriteriaQuery<T> limit(final int count)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.limit(count);
		return this;
	}

	@Override
	public <M extends ManagedObject> CriteriaQuery<T> join(final Class<M> joinManaged, String alias)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.join(this.typeSystem.getManagedObjectType(joinManaged).getTypeCode(), alias);
		return this;
	}

	@Override
	public <M extends ManagedObject, ATTRIBUTE> CriteriaQuery<T> on(AttributeType<M, ATTRIBUTE> attribute)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.on(attribute.name());
		return this;
	}

	@Override
	public CriteriaQuery<T> on(final String attribute)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.on(attribute);
		return this;
	}

	@Override
	public CriteriaQuery<T> setCacheable(boolean cacheable)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.setCacheable(cacheable);
		return this;
	}

	@Override
	public CriteriaQuery<T> setTTL(final long miliseconds)
	{
		// FIXME -- NOT THREAD SAFE!
		this.builder.setCacheable(true);
		this.builder.setTTL(miliseconds);
		return this;
	}

	@Override
	public String toString()
	{
		// FIXME -- NOT THREAD SAFE!
		return this.builder.getCriteria().toString();
	}

	/**
	 * Runs the full unpaged search and then checks the size. A null list counts as empty. Zero
	 * results with mandatory set throws not-found; two results give "Ambiguous result, retrieved 2
	 * results for" followed by this query's criteria text.
	 */
	private T internalUniqueResult(boolean mandatory)
	{
		T result = null;
		Collection<T> resultList = resultList();
		if (resultList == null || resultList.isEmpty())
		{
			if (mandatory)
			{
				throw new ManagedObjectNotFoundException("Could not retrieve result for " + this);
			}
		}
		else
		{
			if (resultList.size() > 1)
			{
				throw new AmbiguousIdentifierException("Ambiguous result, retrieved " + resultList.size() + " results for " + this);
			}
			else
			{
				result = resultList.iterator().next();
			}
		}
		return result;
	}
}
