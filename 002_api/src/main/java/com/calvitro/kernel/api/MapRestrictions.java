package com.calvitro.kernel.api;

import java.util.Map;

/**
 * A helper to create {@link Restriction} related with Maps
 *
 *
 */
public final class MapRestrictions {

    /**
     * Create a criteria for atrribute (key or value) containing map attribute according to <i>restriction</i>
     *
     * @param attribute
     * @param restriction
     * @return
     */
    @SuppressWarnings("unchecked")
	public static <MANAGED extends ManagedObject, KEY, VALUE> Restriction containsKey(final MapAttributeType<MANAGED,KEY,VALUE> attribute, final CriteriaExpression<?, ?> restriction) {
        // The ":key" suffix addresses the map's keys; the nested expression is stored as the
        // value, with no locale.
        return new TypedRestriction<>(RawRestrictions.eq(attribute.name() + ":key", restriction, null));
    }

    /**
     * Create a criteria for atrribute (key or value) containing map attribute according to <i>value</i>
     *
     * @param attribute
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
	public static <MANAGED extends ManagedObject, KEY, VALUE>  Restriction containsKey(final MapAttributeType<MANAGED,KEY,VALUE> attribute, final KEY key) {
        // Here the key is a literal value, not an expression.
        return new TypedRestriction<>(RawRestrictions.eq(attribute.name() + ":key", key, null));
    }

    /**
     * Create a criteria for attribute (key or value) containing map attribute value according to <i>restriction</i>
     *
     * @param attribute
     * @param restriction
     * @return
     */
    @SuppressWarnings("unchecked")
	public static <MANAGED extends ManagedObject, KEY, VALUE>   Restriction containsValue(final MapAttributeType<MANAGED,KEY,VALUE> attribute, final CriteriaExpression<?, ?> restriction) {
        // Same as containsKey, but the ":value" suffix addresses the map's values.
        return new TypedRestriction<>(RawRestrictions.eq(attribute.name() + ":value", restriction, null));
    }

    /**
     * Create a criteria for attribute (key or value) containing map attribute value according to <i>value</i>
     *
     * @param attribute
     * @param value
     * @return
     */
    @SuppressWarnings("unchecked")
	public static <MANAGED extends ManagedObject, KEY, VALUE> Restriction containsValue(final MapAttributeType<MANAGED,KEY,VALUE> attribute, final VALUE value) {
        return new TypedRestriction<>(RawRestrictions.eq(attribute.name() + ":value", value, null));
    }

    /**
     * Create criteria to check if map attribute is empty.
     *
     * @param attribute
     * @return
     */
    
    @SuppressWarnings("unchecked")
	public static <MANAGED extends ManagedObject, KEY, VALUE>  Restriction isEmpty(final MapAttributeType<MANAGED,KEY,VALUE> attribute) {

        // Emptiness is expressed as IS_NULL on the ":key" path; no value and no locale are set.
        return new TypedRestriction<>(new RawRestrictions.DefaultRestriction(attribute.name() + ":key", Operator.IS_NULL, null, null));
    }

    
   
    /**
     * Create a criteria for a map attribute containing the entry of <i>key</i> and <i>value</i>.
     */
    @SuppressWarnings("unchecked")
	public static <MANAGED extends ManagedObject, KEY, VALUE>   Restriction containsEntry(final MapAttributeType<MANAGED,KEY,VALUE> attribute, final KEY key, final  VALUE value ) {
        // Without a suffix the whole attribute is compared to an entry that captures key and value
        // as given, null included.
        return new TypedRestriction<>(RawRestrictions.eq(attribute.name(), new Map.Entry<KEY,VALUE>()
        {

			@Override
			public KEY getKey()
			{
				return key;
			}

			@Override
			public VALUE getValue()
			{
				return value;
			}

			@Override
			public VALUE setValue(final VALUE val)
			{
				// Entries built here cannot be changed after creation.
				throw new UnsupportedOperationException();
			}
        	
        }, null));
    }
}
