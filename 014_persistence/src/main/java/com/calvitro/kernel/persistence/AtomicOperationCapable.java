package com.calvitro.kernel.persistence;

import com.calvitro.kernel.api.HybrisId;

import java.util.Date;
import java.util.Set;

/**
 * Atomic Operations API for Persistence Engines
 */
public interface AtomicOperationCapable {

    /**
     * Performs an atomic increment operation on an entity and an attribute.
     * 
     * @param hybrisId
     *            The entity's ID
     * @param attrName
     *            The attribute to increment
     * @param incValue
     *            The value to increment with.
     */
    void increment(HybrisId hybrisId, String attrName, Number incValue);

    /**
     * Performs an atomic maximum operation on an entity and an attribute.
     * 
     * @param hybrisId The entity's ID
     * @param attrName The attribute to calculate the maximum of.
     * @param newValue The value to compare.
     */
    void maximum(HybrisId hybrisId, String attrName, Number newValue);

    /**
     * Performs an atomic maximum operation on an entity and an attribute.
     * 
     * @param hybrisId The entity's ID
     * @param attrName The attribute to calculate the maximum of.
     * @param newValue The value to compare.
     */
    void maximum(HybrisId hybrisId, String attrName, Date newValue);

    /**
     * Performs an atomic minimum operation on an entity and an attribute.
     * 
     * @param hybrisId The entity's ID
     * @param attrName The attribute to calculate the minimum of.
     * @param newValue The value to compare.
     */
    void minimum(HybrisId hybrisId, String attrName, Number newValue);

    /**
     * Performs an atomic minimum operation on an entity and an attribute.
     * 
     * @param hybrisId The entity's ID
     * @param attrName The attribute to calculate the minimum of.
     * @param newValue The value to compare.
     */
    void minimum(HybrisId hybrisId, String attrName, Date newValue);

    /**
     * Performs an atomic add operation on a collection attribute for an entity. This means all the elements from
     * collValuesToAdd but the already present ones in the collection will be added. Note that for unordered collections, a set will be used
     * for performing this operation.
     * 
     * @param hybrisId
     *            The entity's ID
     * @param collAttrName
     *            The collection attribute name into which the values will be added.
     * @param collValuesToAdd
     *            The collection having the values to add.
     */
    void addToSet(HybrisId hybrisId, String collAttrName, Set<?> collValuesToAdd);

    /**
     * Performs an atomic remove operation on a collection attribute for an entity. This means all the elements from collValuesToRemove will be
     * removed from the collection. The elements not found in the collection are ignored. Note that for unordered collections, a set is used for
     * performing this operation.
     * 
     * @param hybrisId
     *            The entity's ID
     * @param collAttrName
     *            The collection attribute name from which the values will be removed.
     * @param collValuesToRemove
     *            The collection having the values to remove.
     */
    void removeFromSet(HybrisId hybrisId, String collAttrName, Set<?> collValuesToRemove);

}
