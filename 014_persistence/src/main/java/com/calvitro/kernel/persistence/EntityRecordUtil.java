package com.calvitro.kernel.persistence;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.PropertyAware;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for handling EntityRecords
 */
public final class EntityRecordUtil {

    /**
     * Compute entityRecord representing only the changes of source compared to target. In case of property values the result will contain a
     * merge of the target properties and the properties of source.
     * 
     * @param source
     *            change record
     * @param target
     *            base record
     * @return changes
     */
    public static EntityRecord getChangeRecord(final EntityRecord source, final EntityRecord target) {
        Preconditions.checkArgument(null != target, "Target cannot be null!");
        Preconditions.checkArgument(null != source, "Source cannot be null");
        Preconditions.checkArgument(target.getTypeCode().equals(source.getTypeCode()),
                String.format("BaseRecord type doesn't match changes type. %s != %s", target.getTypeCode(), source.getTypeCode()));
        // only attributes present in source are handled
        final Map<String, Object> targetValues = target.getValuesMap();
        final Map<String, Object> changes = new HashMap<>();

        for (final Map.Entry<String, Object> sourceEntry : source.getValuesMap().entrySet()) {
            final Object orgValue = targetValues.get(sourceEntry.getKey());
            final Object newValue = sourceEntry.getValue();
            Object changeValue = null;
            boolean needChange = false;
            // Equal values, including both being null, produce no entry. The branches below
            // therefore see either a real difference or a null on one side.
            if (null == orgValue && null == newValue || null != orgValue && orgValue.equals(newValue)) {
                // the values are equal
                continue;
            }

            // Properties are merged rather than replaced. For example, target {a=1,b=2} and source
            // {b=3} give {a=1,b=3}.
            if (PropertyAware.PROPERTY.name().equals(sourceEntry.getKey())) {
                changeValue = getMergedProperties((Map) orgValue, (Map) newValue);
                needChange = !((Map) changeValue).isEmpty();
            } else if (null == newValue) {
                // A null new value always records a change, because equal values were skipped
                // above.
                if (orgValue instanceof Map) {
                    // a removed map is stored as an empty map
                    changes.put(sourceEntry.getKey(), new HashMap<>());
                } else if (orgValue instanceof Collection) {
                    // a removed collection is stored as an empty set
                    changes.put(sourceEntry.getKey(), Collections.emptySet());
                } else {
                    // Case: originalValue is a primitive or enum
                    changes.put(sourceEntry.getKey(), null);
                }
            } else if (newValue instanceof Map) {
                // Holds the old and new entries merged when any key differs; an empty result means
                // no change.
                changeValue = getChangedMap((Map) orgValue, (Map) newValue);
                needChange = !((Map) changeValue).isEmpty();
            } else if (newValue instanceof Collection) {
                // A null result means unchanged. Otherwise the whole new collection replaces the
                // old one.
                changeValue = getChangedCollection((Collection) orgValue, (Collection) newValue);
                needChange = null != changeValue;
            } else {
                if (!newValue.equals(orgValue)) {
                    // Case: newValue is a value or enum
                    changes.put(sourceEntry.getKey(), newValue);
                }
            }

            // Only the property, map and collection branches set needChange; the other branches
            // put their change directly.
            if (needChange) {
                changes.put(sourceEntry.getKey(), changeValue);
            }
        }

        /*
         * if no changes exist, we return an empty record with route information
         */
        return !changes.isEmpty() ? new EntityRecord(target.getTenant(), target.getTypeCode(), changes) : new EntityRecord(target.getTenant(),
                                                                                                                          target.getTypeCode());
    }

    private static Map getMergedProperties(final Map orgProperties, final Map newProperties) {
        final Map<String, Object> mergedProperties = new HashMap<>();
        if (null != orgProperties) {
            mergedProperties.putAll(orgProperties);
        }
        if (null != newProperties) {
            mergedProperties.putAll(newProperties);
        }
        return mergedProperties;
    }

    /**
     * Returns an empty map when nothing changed. Without an old map, the new map is copied.
     */
    private static Map getChangedMap(final Map orgMap, final Map newMap) {
        final Map changedMap = new HashMap<>();

        if (null == orgMap) {
            if (null != newMap) {
                changedMap.putAll(newMap);
            }
        } else if (orgMap.equals(newMap)) {
            changedMap.putAll(orgMap);
        } else {
            if (null != newMap) {
                // Only keys of the new map are checked. For example, old {a=1,b=2} with new {a=1}
                // is no change.
                boolean needChange = false; // check both maps for difference
                for (final Object valueKey : newMap.keySet()) {
                    if (!orgMap.containsKey(valueKey)) {
                        needChange = true;
                        break;
                    } else {
                        final Object orgMapValue = orgMap.get(valueKey);
                        if (null == orgMapValue ? null != newMap.get(valueKey) : !orgMapValue.equals(newMap.get(valueKey))) {
                            needChange = true;
                            break;
                        }
                    }
                }

                if (needChange) {
                    // Old entries go in first so new values win on shared keys. For example,
                    // {a=1,b=2} and {a=5} give {a=5,b=2}.
                    changedMap.putAll(orgMap);
                    changedMap.putAll(newMap);
                }
                return changedMap;
            }
        }
        return changedMap;
    }

    /**
     * Returns null when unchanged, otherwise newValues itself. Same-size collections with matching
     * elements count as unchanged regardless of order, and any size difference counts as a change.
     */
    private static Collection getChangedCollection(final Collection orgValues, final Collection newValues) {
        if (orgValues == newValues || null == newValues) {
            return null;
        } else {
            if (null != orgValues && orgValues.size() == newValues.size()) {
                /*
                 * compare every new value with the original values
                 */
                for (final Object newValue : newValues) {
                    if (!orgValues.contains(newValue)) {
                        boolean foundByEquals = false;
                        // Retries using the old element's equals. This can match where contains
                        // misses, such as a hash-based set with differing hash codes.
                        for (final Object orgValue : orgValues) {
                            if (null != orgValue && orgValue.equals(newValue)) {
                                foundByEquals = true;
                                break;
                            }
                        }
                        if (!foundByEquals) {
                            return newValues;
                        }
                    }
                }
            } else {
                return newValues;
            }
        }
        return null;
    }

}
