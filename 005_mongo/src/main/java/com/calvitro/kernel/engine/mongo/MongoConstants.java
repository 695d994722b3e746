package com.calvitro.kernel.engine.mongo;

/**
 * Holds MongoDB field names, query operator strings and reserved collection names. It cannot be
 * instantiated.
 */
public final class MongoConstants
{

	private MongoConstants()
	{
		// Only reached through reflection. It fails only when assertions are enabled.
		assert false;
	}

	/**
	 * Key value.
	 */
	public static final String KEY = "_id";

	/**
	 * Type code for serialization.
	 */
	public static final String TYPE_CODE = "typeCode";

	/**
	 * Schema version collection, reserved name.
	 */
	public static final String SCHEMA_VERSION_COLLECTION = "ySchemaVersion";

	/**
	 * Tenants collection, reserved name.
	 */
	public static final String TENANT_COLLECTION = "yTenants";


	public static final String TENANT_PROPERTIES_COLLECTION = "yTenantProps";

	/**
	 * Domains collection, reserved name.
	 */
	public static final String DOMAINS = "domains";

	/**
	 * Typecodes collection, reserved name.
	 */
	public static final String TYPECODES = "typecodes";

	/**
	 * Collection of sequence providers, reserved name.
	 */
	public static final String SEQUENCE_PROVIDER_COLLECTION = "hybrisSequences";

	/**
	 * Live-data aggregation field names. The group key gets an index appended: "group0", "group1",
	 * and so on.
	 */
	public static final String AGGR_GROUP = "group";
	public static final String AGGR_ATTR = "attr";
	public static final String AGGR_COUNT = "cnt";
	public static final String AGGR_VAL = "val";
	public static final String AVG_SUM = "_sum";
	public static final String AVG_COUNT = "_count";

	/**
	 * Key mapping attribute for data ingestion.
	 */
	public static final String KEY_MAPPING_ATTR = "keymapping";

	/**
	 * Key mapping collection, reserved name.
	 */
	public static final String KEY_MAPPING_COLLECTION = "yKeyMapCollection";

	public static final String SORT_GEO2D = "2dsphere";

	public static final Long SORT_DESC = -1L;

	public static final Long SORT_ASC = 1L;

	public static final String RESULT_UPDATED_EXISTING = "updatedExisting";

	public static final String MAP_KEY = "key";

	public static final String MAP_VALUE = "value";

	public static final String UNIQUE = "unique";

	public static final String BACKGROUND = "background";

	/**
	 * Joins a collection name to a tenant, as in "yKeyMapCollection_t1". The key mapping service
	 * also uses it to join a session id to a key.
	 */
	public static final String TENANT_SEPARATOR = "_";

	public static final String EQ_OPERATOR = "$eq"; //$eq: Matches values that are equal to a specified value.

	public static final String NE_OPERATOR = "$ne"; // ne: Matches all values that are not equal to a specified value.

	public static final String GREATER_THAN_OPERATOR = "$gt"; // $gt: Matches values that are greater than a specified value.

	public static final String GREATER_THAN_OR_EQUAL_OPERATOR = "$gte"; // $gte: Matches values that are equal to or greater than a specified value.

	public static final String LESS_THAN_OPERATOR = "$lt"; // $lt: Matches values that are less than a specified value.

	public static final String LESS_THAN_OR_EQUAL_OPERATOR = "$lte"; // $lte: Matches values that are less than or equal to a specified value.

	public static final String IN_OPERATOR = "$in"; // $in: Matches any of the values specified in an array.

	public static final String PULL_OPERATOR = "$pull";// $pull update operator lets you remove all instances of a value or values that match a specified condition.

	public static final String SET_OPERATOR = "$set"; // $set: Sets the value of a field in a documen

	public static final String INC_OPERATOR = "$inc"; // $inc: Increments the value of the field by the specified amount.

	public static final String AND_OPERATOR = "$and"; // $and: Joins query clauses with a logical AND returns all documents that match the conditions of both clauses.

	public static final String OR_OPERATOR = "$or"; // $or: Joins query clauses with a logical OR returns all documents that match the conditions of either clause.

	public static final String EXISTS_OPERATOR = "$exists"; //$exists: When true, $exists matches the documents that contain the field, including documents where the field value is null.

	public static final String ADD_TO_SET_OPERATOR = "$addToSet"; //$addToSet adds elements to an array only if they do not already exist in the set.

	public static final String EACH_OPERATOR = "$each"; //$each: operator is used with the $addToSet and $push update operators, to specify one or more values to be added to the array field

	public static final String ALL_OPERATOR = "$all"; // $all: Matches arrays that contain all elements specified in the query.

	public static final String SET_ON_INSERT_OPERATOR = "$setOnInsert"; // $setOnInsert: Sets the value of a field if an update results in an insert of a document.

	public static final String REGEX_OPERATOR = "$regex"; // Regex: provides regular expression capabilities for pattern matching strings in queries.

	public static final String MAX_DISTANCE_OPERATOR = "$maxDistance"; // specifying the furthest you want points returned from the center point

	public static final String NEAR_SPHERE_OPERATOR = "$nearSphere"; // Returns geospatial objects in proximity to the specified GeoJSON point or legacy coordinate pair, calculated according to 2dsphere index geometry.

	public static final String WITHIN_OPERATOR = "$within"; // Selects GeoJSON geometries that are computed as being within a specified shape.

	public static final String POLYGON_OPERATOR = "$polygon"; // Polygon: Mongo callouts used in $geoWithin

	public static final String CENTER_SPHERE_OPERATOR = "$centerSphere"; // Center Sphere: Mongo callouts used in $geoWithin

	public static final String BOX_OPERATOR = "$box"; // BOX: Mongo callouts used in $geoWithin

	private static final String UNDERSCORE = "_";

	/**
	 * Makes a value usable inside a MongoDB name, where '.' and '$' have special meaning. A null
	 * input returns null.
	 */
	public static String escape(final String input)
	{
		if (input == null)
		{
			return null;
		}
		// Replaces every '.' and '$' with '_', so "a.b$c" becomes "a_b_c". Different inputs can
		// map to the same result: "a.b" and "a_b" both give "a_b".
		return input.replace(".", UNDERSCORE).replace("$", UNDERSCORE);
	}

}
