/*
 * Holds one grouping key of an aggregation POJO: its priority, the attribute path, the receiving
 * field and the group operation.
 */
package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.enums.GroupOperation;

import java.io.Serializable;
import java.lang.reflect.Field;

public class AggregationGroup implements Serializable {

    private static final long serialVersionUID = -4125670611572869118L;

    /**
     * AggregationModel requires each priority to be unique and requires the priorities together to
     * run from 1 without gaps.
     */
    private final int priority;
    private final String attribute;
    /**
     * Transient and, unlike in Aggregate, no field name is kept, so this is null after
     * deserialization.
     */
    private final transient Field field;
    private final GroupOperation operation;

    public AggregationGroup(final int priority, final String attribute, final Field field, final GroupOperation operation) {
        this.priority = priority;
        this.attribute = attribute;
        this.field = field;
        this.operation = operation;
    }

    public int getPriority() {
        return priority;
    }

    public String getAttribute() {
        return attribute;
    }

    public Field getField() {
        return field;
    }

    public GroupOperation getOperation() {
        return operation;
    }
}
