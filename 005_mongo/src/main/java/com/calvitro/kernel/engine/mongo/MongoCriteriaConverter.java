/*
 * Translates a Criteria into a MongoDB filter document (convert) and a sort document (orderBy).
 * convert walks the criteria's flat array, where an Operator element sets how the next Restriction
 * joins what came before. Each restriction becomes a small filter through processRestriction and
 * its helpers; AND links fold in at once, while OR links split the query into groups that are
 * joined at the end. Unless a live-data restriction was seen, a typeCode $in filter is added last.
 * Only the two injected collaborators are kept; each call builds its documents anew.
 */
package com.calvitro.kernel.engine.mongo;

import com.calvitro.kernel.api.Criteria;
import com.calvitro.kernel.api.GeoRestrictions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.LiveDataRestrictions;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.Operator;
import com.calvitro.kernel.api.OrderBy;
import com.calvitro.kernel.api.Restriction;
import com.calvitro.kernel.persistence.InheritanceUtil;
import com.calvitro.kernel.persistence.ValueTypeCreator;
import com.calvitro.kernel.persistence.criteria.InvalidCriteriaException;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.Attribute;
import com.calvitro.kernel.typesystem.model.ValueType;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;

public class MongoCriteriaConverter
{


	/**
	 * Supplies the attribute descriptors, used for locale checks and serialization, and the
	 * subtype set for the typeCode filter.
	 */
	private final TypeSystem typeSystem;
	private final ValueTypeCreator valueTypeCreator;

	public MongoCriteriaConverter(final TypeSystem typeSystem, final ValueTypeCreator valueTypeCreator)
	{
		this.typeSystem = typeSystem;
		this.valueTypeCreator = valueTypeCreator;
	}

	/**
	 * Sort keys keep the list order. A null list gives an empty sort, and a repeated attribute
	 * keeps its first position but takes the last direction. ID maps to "_id" and '#' becomes '.'
	 * as in the restrictions.
	 */
	public DBObject orderBy(final Criteria criteria)
	{
		final DBObject orderByResult = new BasicDBObject();
		final List<OrderBy> sortList = criteria.getOrderBy();
		if (sortList != null)
		{
			for (final OrderBy orderBy : sortList)
			{
				final String attribute = ManagedObject.ID.name().equals(orderBy.getAttribute()) ? MongoConstants.KEY
						: orderBy.getAttribute();
				orderByResult.put(attribute.replace("#", "."), convertAscending(orderBy.isAscending()));
			}
		}

		return orderByResult;
	}



	/**
	 * Example: R1 AND R2 OR R3 gives {$and:[R1,R2]} after R2; the OR parks that and restarts with
	 * R3, and the final loop yields {$or:[R3,{$and:[R1,R2]}]}, so AND binds tighter than OR. Two
	 * restrictions with no operator between them reach getOperatorName with NONE, which throws.
	 */
	public DBObject convert(final Criteria criteria)
	{

		checkForUnsupportedOperations(criteria);

		DBObject query = null, current = null;
		Operator operator = Operator.NONE;
		boolean isLiveData = false;
		final LinkedList<DBObject> orQueue = new LinkedList<>();

		for (final Object elem : criteria.getCriteriaArray())
		{
			if (elem instanceof Operator)
			{
				operator = (Operator) elem;
				continue;
			}
			else if (elem instanceof Criteria)
			{
				throw new InvalidCriteriaException("nested criteria not supported");
			}
			else if (elem instanceof Restriction)
			{
				current = processRestriction(criteria, elem);
				if (elem instanceof LiveDataRestrictions.LiveDataRestriction)
				{
					isLiveData = true;
				}
			}
			else
			{
				throw new InvalidCriteriaException("Unable to parse criteria " + elem);
			}

			if (current != null)
			{
				// An OR closes the current group: the query so far is parked (null if the OR came
				// first) and this restriction starts the next group.
				if (operator == Operator.OR)
				{
					orQueue.add(query);
					query = current;
				}
				else
				{
					query = processOperator(query, current, operator);
				}
				current = null;
				// An operator applies to one restriction only, so the next restriction needs its
				// own.
				operator = Operator.NONE;
			}
		}
		//now concatenate all OR queries to one big or-query
		if (!orQueue.isEmpty())
		{
			DBObject operand2;
			// pollLast takes groups newest first, and each step nests the result in another $or.
			while (null != (operand2 = orQueue.pollLast()))
			{
				query = processOperator(query, operand2, Operator.OR);
			}
		}
		// Live-data filters use attr, cnt and groupN fields, so the typeCode filter is skipped for
		// them.
		if (isLiveData)
		{
			return query;
		}

		return addTypeCodeQuery(query, criteria);
	}

	/**
	 * A null first operand just yields the second. AND and OR build a two-element list; any other
	 * operator becomes a key on operand1, and getOperatorName throws for NONE.
	 */
	private DBObject processOperator(final DBObject operand1, final DBObject operand2, final Operator operator)
	{
		if (operand1 == null)
		{
			return operand2;
		}

		if (operator == Operator.OR || operator == Operator.AND)
		{
			return combineQueries(operator, operand1, operand2);
		}

		operand1.put(getOperatorName(operator), operand2);

		return operand1;

	}

	/**
	 * Stores group values under group0, group1, ... in array order, e.g. {"a","b"} gives
	 * {group0:"a", group1:"b"}.
	 */
	private void putGroupForLiveData(final DBObject dbObject, final String... group)
	{
		if (group != null && dbObject != null)
		{
			for (int i = 0; i < group.length; i++)
			{
				dbObject.put(MongoConstants.AGGR_GROUP + i, group[i]);
			}
		}
	}

	/**
	 * For normal restrictions the attribute is mapped to the stored field: ID becomes _id, '#'
	 * becomes '.', and a locale is appended, e.g. name with locale en becomes name.en. The
	 * descriptor is looked up under the unmapped name, and a localized attribute without a locale
	 * is rejected. Live-data restrictions keep their attribute and have no descriptor.
	 */
	private DBObject processRestriction(final Criteria criteria, final Object elem)
	{
		final Restriction restr = (Restriction) elem;
		String attribute;
		Attribute attributeDescriptor = null;
		boolean isId = false;
		DBObject current;

		if (!(restr instanceof LiveDataRestrictions.LiveDataRestriction))
		{

			isId = restr.getAttribute().equals(ManagedObject.ID.name());
			attribute = (restr.getAttribute() != null && isId) ? MongoConstants.KEY : restr.getAttribute();

			attribute = attribute.replace("#", ".");

			attributeDescriptor = typeSystem.getManagedObjectType(criteria.getTypeCode()).getAttribute(restr.getAttribute());

			if (restr.getLocale() != null)
			{
				attribute += "." + restr.getLocale().toString();
			}
			else if (attributeDescriptor != null && attributeDescriptor.getModifierInfo().isLocalized())
			{
				throw new InvalidCriteriaException(
						"Locale not set for attribute : " + criteria.getTypeCode() + "." + restr.getAttribute());
			}
		}
		else
		{
			attribute = restr.getAttribute();
		}

		// Group restrictions carry a String[] and yield only group fields, whatever their
		// operator.
		if (restr instanceof LiveDataRestrictions.LivaDataGroupRestriction)
		{
			current = new BasicDBObject();
			putGroupForLiveData(current, (String[]) restr.getValue());

		}
		else if (restr.getOperator() == Operator.EQ)
		{
			current = processEquals(restr, attribute, attributeDescriptor, isId);
		}
		else if (restr.getOperator() == Operator.ALL)
		{
			current = new BasicDBObject(attribute,
					new BasicDBObject(getOperatorName(restr.getOperator()), serialize(attributeDescriptor, restr.getValue())));
		}
		else if (restr.getOperator() == Operator.LIKE)
		{
			current = processLikeRestriction(attribute, restr);
		}
		else if (restr.getOperator() == Operator.IS_NULL || restr.getOperator() == Operator.IS_NOT_NULL)
		{
			final boolean isNull = restr.getOperator() == Operator.IS_NULL;
			if (attributeDescriptor != null && attributeDescriptor.isOwnedCollection())
			{
				// A null or emptied collection is stored as an empty list: IS_NULL matches a field
				// without a first element (also a null or missing one), IS_NOT_NULL one with.
				current = new BasicDBObject(attribute + ".0",
						new BasicDBObject(getOperatorName(restr.getOperator()), Boolean.valueOf(!isNull)));
			}
			else
			{
				// A value set to null is stored as an explicit null: IS_NULL matches a null or
				// missing field, IS_NOT_NULL neither.
				current = new BasicDBObject(attribute, isNull ? null : new BasicDBObject(MongoConstants.NE_OPERATOR, null));
			}
		}
		else if (restr.getOperator() == Operator.NEAR)
		{
			current = processNearRestriction(attribute, restr);
		}
		else if (restr.getOperator() == Operator.WITHIN)
		{
			current = processWithinRestriction(attribute, restr);

		}
		else if (restr.getOperator() == Operator.IN)
		{
			current = processInRestriction(attribute, attributeDescriptor, restr, isId);
		}
		else
		{
			current = processOtherOperators(restr, attribute, attributeDescriptor, isId);
		}
		return current;
	}

	/**
	 * Covers GT, GE, LT, LE, NEQ and anything else getOperatorName can map. Live data gives {attr:
	 * name, cnt: {$op: value}} with the raw value; otherwise {field: {$op: value}}, with id values
	 * turned into stored keys.
	 */
	private DBObject processOtherOperators(final Restriction restr, final String attribute, final Attribute attributeDescriptor,
			final boolean isId)
	{
		DBObject current;
		if (restr instanceof LiveDataRestrictions.LiveDataRestriction)
		{
			current = new BasicDBObject(MongoConstants.AGGR_ATTR, attribute).append(MongoConstants.AGGR_COUNT,
					new BasicDBObject(getOperatorName(restr.getOperator()), restr.getValue()));
		}
		else
		{
			current = new BasicDBObject(attribute, new BasicDBObject(getOperatorName(restr.getOperator()),
					isId ? serializeKey(restr.getValue()) : serialize(attributeDescriptor, restr.getValue())));

		}
		return current;
	}

	/**
	 * Uses the implicit form {field: value} rather than $eq; live data gives {attr: name, cnt:
	 * value}.
	 */
	private DBObject processEquals(final Restriction restr, final String attribute, final Attribute attributeDescriptor,
			final boolean isId)
	{
		DBObject current;
		if (restr instanceof LiveDataRestrictions.LiveDataRestriction)
		{
			current = new BasicDBObject(MongoConstants.AGGR_ATTR, attribute).append(MongoConstants.AGGR_COUNT, restr.getValue());
		}
		else
		{
			current = new BasicDBObject(attribute, isId ? serializeKey(restr.getValue()) : serialize(attributeDescriptor, restr.getValue()));
		}
		return current;
	}

	/**
	 * like 'bbb' -> regex: '^bbb$' like '%bbb' -> regex: '^.*bbb$' like 'bbb%' -> regex: '^bbb.*$' like '%bbb%' -> regex:
	 * '^.*bbb.*$' like '_bbb' -> regex: '^.bbb$' like '_bbb_' -> regex: '^.bbb.$' like '_bbb%' -> regex: '^.bbb.*$' like
	 * '%bbb_' -> regex: '^.*bbb.$'
	 */
	private DBObject processLikeRestriction(final String attribute, final Restriction restriction)
	{

		if (!(restriction.getValue() instanceof String))
		{
			throw new InvalidCriteriaException("Like operator can be applied only to strings");
		}

		String newValue = (String) restriction.getValue();
		// Dots are escaped first so that the '.' made from '_' and the '.*' made from '%' stay
		// wildcards; e.g. 'a.b%' becomes '^a\.b.*$'. Other regex characters keep their regex
		// meaning.
		newValue = newValue.replace(".", "\\.");
		newValue = newValue.replace("%", ".*");
		newValue = newValue.replace("_", ".");
		newValue = "^" + newValue + "$";
		return new BasicDBObject(attribute, new BasicDBObject(getOperatorName(restriction.getOperator()), serialize(null, newValue)));
	}

	/**
	 * The value must be a Circle, or the cast throws ClassCastException. The radius divided by
	 * EARTH_RADIUS is the angular distance used as $maxDistance; a radius of one tenth of
	 * EARTH_RADIUS gives 0.1.
	 */
	private DBObject processNearRestriction(final String attribute, final Restriction restriction)
	{
		final GeoRestrictions.Circle circle = (GeoRestrictions.Circle) restriction.getValue();
		final BasicDBObject near = new BasicDBObject(getOperatorName(restriction.getOperator()), circle.getCenter());
		near.put(MongoConstants.MAX_DISTANCE_OPERATOR, Double.valueOf(circle.getRadius() / GeoRestrictions.EARTH_RADIUS));
		return new BasicDBObject(attribute, near);
	}

	/**
	 * The value's runtime type picks the shape under $within: a Circle gives $centerSphere
	 * [center, radius / EARTH_RADIUS], a Box gives $box [lowerLeft, upperRight], and a Polygon
	 * gives $polygon with its points. Null and other types throw IllegalArgumentException.
	 */
	private DBObject processWithinRestriction(final String attribute, final Restriction restr)
	{
		final BasicDBObject within;
		if (restr.getValue() instanceof GeoRestrictions.Circle)
		{
			final GeoRestrictions.Circle circle = (GeoRestrictions.Circle) restr.getValue();
			within = new BasicDBObject(MongoConstants.WITHIN_OPERATOR, new BasicDBObject(MongoConstants.CENTER_SPHERE_OPERATOR,
					new Object[]
					{ circle.getCenter(), Double.valueOf(circle.getRadius() / GeoRestrictions.EARTH_RADIUS) }));
		}
		else if (restr.getValue() instanceof GeoRestrictions.Box)
		{
			final GeoRestrictions.Box box = (GeoRestrictions.Box) restr.getValue();
			within = new BasicDBObject(MongoConstants.WITHIN_OPERATOR,
					new BasicDBObject(MongoConstants.BOX_OPERATOR, new Object[]
					{ box.getLowerLeft(), box.getUpperRight() }));
		}
		else if (restr.getValue() instanceof GeoRestrictions.Polygon)
		{
			final GeoRestrictions.Polygon polygon = (GeoRestrictions.Polygon) restr.getValue();
			within = new BasicDBObject(MongoConstants.WITHIN_OPERATOR,
					new BasicDBObject(MongoConstants.POLYGON_OPERATOR, polygon.getPoints()));
		}
		else if (restr.getValue() == null)
		{
			throw new IllegalArgumentException("Restriction argument must be not null");
		}
		else
		{
			throw new IllegalArgumentException("Unsupported restriction argument type: " + restr.getValue().getClass());
		}
		return new BasicDBObject(attribute, within);
	}

	/**
	 * Arrays are wrapped as lists so that both take the same loop, and each element is serialized
	 * like an EQ value. A value that is neither, including null, leaves the list empty: {field:
	 * {$in: []}}.
	 */
	private DBObject processInRestriction(final String attribute, final Attribute descriptor, final Restriction restriction,
			final boolean isId)
	{

		final BasicDBObject doc = new BasicDBObject();
		Object value = restriction.getValue();
		final BasicDBList values = new BasicDBList();
		if (value instanceof Object[])
		{
			value = Arrays.asList((Object[]) value);
		}
		if (value instanceof Collection)
		{
			for (final Object object : (Collection<?>) value)
			{
				values.add(isId ? serializeKey(object) : serialize(descriptor, object));
			}
		}
		doc.put(attribute, new BasicDBObject(MongoConstants.IN_OPERATOR, values));
		return doc;
	}

	private DBObject asDBObject(final String attributeName, final Object criteria)
	{
		return new BasicDBObject(attributeName, criteria);
	}

	private DBObject combineCriteria(final DBObject... criteria)
	{
		final BasicDBList list = new BasicDBList();
		list.addAll(Arrays.asList(criteria));
		return list;
	}

	/**
	 * Normally gives {$and|$or: [operand1, operand2]}. When an AND's left side holds a near query,
	 * operand2's fields are merged into it instead, so the near clause stays at top level; a key
	 * present in both takes operand2's value.
	 */
	private DBObject combineQueries(final Operator operator, final DBObject operand1, final DBObject operand2)
	{
		if (operator == Operator.AND && is2dQuery(operand1))
		{
			for (final String key : operand2.keySet())
			{
				operand1.put(key, operand2.get(key));
			}
			return operand1;
		}
		return asDBObject(getOperatorName(operator), combineCriteria(operand1, operand2));
	}

	/**
	 * Looks one level deep for a $nearSphere or $maxDistance key, as built by
	 * processNearRestriction. Only operand1 is checked, so a near restriction on the right of an
	 * AND still lands inside $and.
	 */
	private boolean is2dQuery(final DBObject operand)
	{
		for (final Object value : operand.toMap().values())
		{
			if (value instanceof DBObject)
			{
				for (final String key : ((DBObject) value).keySet())
				{
					if (MongoConstants.NEAR_SPHERE_OPERATOR.equals(key) || MongoConstants.MAX_DISTANCE_OPERATOR.equals(key))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A null query becomes an empty filter, so a criteria with no restrictions matches every
	 * object of the listed type codes. The set comes from InheritanceUtil, with subtypes if
	 * isWithSubtypes, and replaces any existing typeCode key.
	 */
	private DBObject addTypeCodeQuery(final DBObject query, final Criteria criteria)
	{
		DBObject result = query == null ? new BasicDBObject() : query;
		if (criteria.getTypeCode() != null)
		{
			final Set<String> typeCodes = InheritanceUtil.getTypeCodesForQuery(criteria.getTypeCode(), criteria.isWithSubtypes(),
					typeSystem);

			result.put(MongoConstants.TYPE_CODE, new BasicDBObject(MongoConstants.IN_OPERATOR, typeCodes));
		}
		return result;
	}

	private int convertAscending(final boolean ascending)
	{
		return ascending ? 1 : -1;
	}

	/**
	 * IS_NULL and IS_NOT_NULL both map to $exists, on a collection's first element. The boolean
	 * value tells them apart.
	 */
	private String getOperatorName(final Operator operator)
	{
		switch (operator)
		{
			case OR:
				return MongoConstants.OR_OPERATOR;
			case GE:
				return MongoConstants.GREATER_THAN_OR_EQUAL_OPERATOR;
			case GT:
				return MongoConstants.GREATER_THAN_OPERATOR;
			case EQ:
				return MongoConstants.EQ_OPERATOR;
			case NEQ:
				return MongoConstants.NE_OPERATOR;
			case IN:
				return MongoConstants.IN_OPERATOR;
			case LT:
				return MongoConstants.LESS_THAN_OPERATOR;
			case LE:
				return MongoConstants.LESS_THAN_OR_EQUAL_OPERATOR;
			case AND:
				return MongoConstants.AND_OPERATOR;
			case LIKE:
				return MongoConstants.REGEX_OPERATOR;
			case IS_NULL:
			case IS_NOT_NULL:
				return MongoConstants.EXISTS_OPERATOR;
			case WITHIN:
				return MongoConstants.WITHIN_OPERATOR;
			case NEAR:
				return MongoConstants.NEAR_SPHERE_OPERATOR;
			case ALL:
				return MongoConstants.ALL_OPERATOR;
			default:
				break;
		}

		throw new InvalidCriteriaException("Unable convert operator " + operator);
	}


	/**
	 * A HybrisId becomes its string form, not an ObjectId. For a value-type attribute, the value
	 * becomes a subdocument with one field per value-type attribute, read through
	 * valueTypeCreator; anything else is kept as given.
	 */
	private Object serialize(final Attribute attribute, final Object value)
	{
		if (value instanceof HybrisId)
		{
			return value.toString();
		}
		if (attribute != null && attribute.isValueType())
		{
			final ValueType valueType = (ValueType) attribute.getReferencedType();
			final BasicDBObject doc = new BasicDBObject();
			for (final Attribute attr : valueType.getAttributes())
			{
				doc.put(attr.getName(), this.valueTypeCreator.retrieveSingleValueTypeValue(valueType, attr.getName(), value));
			}
			return doc;
		}
		else
		{
			return value;
		}

	}

	/**
	 * Only a HybrisId is converted: its key becomes an ObjectId when ObjectId.isValid accepts it
	 * and otherwise stays a string. Plain strings pass unchanged, so they match only string _ids.
	 */
	private Object serializeKey(final Object value)
	{
		if (value instanceof HybrisId)
		{
			return getMongoKey(((HybrisId) value).getKey());
		}

		return value;
	}

	private Object getMongoKey(final String key)
	{
		return ObjectId.isValid(key) ? new ObjectId(key) : key;
	}

	private void checkForUnsupportedOperations(final Criteria criteria)
	{
		if (!criteria.getJoins().isEmpty())
		{
			throw new InvalidCriteriaException("Join is not implemented for mongodb");
		}
	}
}
