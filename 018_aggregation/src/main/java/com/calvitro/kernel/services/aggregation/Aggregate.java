/*
 * Holds one aggregate definition: the operator, the attribute path it reads and the POJO field
 * that receives the result. A null field makes construction fail, because its name is read in the
 * constructor.
 */
package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.AggregateOperator;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Aggregate implements Serializable {

    private static final long serialVersionUID = 8011807221247224165L;

    private final AggregateOperator operator;
    private final String attribute;
    private final transient Field field;
    /**
     * Kept beside the transient field, so the field's name is still available after
     * deserialization, when the field itself is null.
     */
    private final String fieldName;

    public Aggregate(final AggregateOperator operator, final String attribute, final Field field) {
        this.operator = operator;
        this.attribute = attribute;
        this.field = field;
        this.fieldName = field.getName();
    }

    public String getAttribute() {
        return attribute;
    }

    public AggregateOperator getOperator() {
        return operator;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Field getField() {
        return field;
    }

}
