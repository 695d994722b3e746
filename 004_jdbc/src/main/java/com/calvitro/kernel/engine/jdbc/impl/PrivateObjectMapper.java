/*
 * Maps single-column rows of collection element values. Enumeration elements are read as a String
 * from column 1. Any other element type is read through the ValueMapper using the attribute's
 * element class. setCollectionAttribute must be called before rows are mapped; the field is
 * mutable so one mapper can serve different attributes.
 */
package com.calvitro.kernel.engine.jdbc.impl;

import com.calvitro.kernel.engine.jdbc.valuemapper.ValueMapper;
import com.calvitro.kernel.typesystem.model.CollectionAttribute;
import com.calvitro.kernel.typesystem.model.EnumerationType;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class PrivateObjectMapper implements RowMapper<Serializable> {
    private final ValueMapper jdbcValueMapping;
    private CollectionAttribute collectionAttribute;

    PrivateObjectMapper(final ValueMapper jdbcValueMapping) {
        this.jdbcValueMapping = jdbcValueMapping;
    }

    public void setCollectionAttribute(final CollectionAttribute collectionAttribute) {
        this.collectionAttribute = collectionAttribute;
    }

    @Override
    public Serializable mapRow(final ResultSet rs, final int row) throws SQLException {
        // The cast to Object lets the element type be tested against EnumerationType; if no
        // collection attribute was set, this line throws NullPointerException.
        if ((Object) collectionAttribute.getElementType() instanceof EnumerationType) {
            return rs.getString(1);
        } else {
            final Class<?> clazz = collectionAttribute.getElementClass();
            return (Serializable) jdbcValueMapping.readValue(rs, 1, clazz);
        }
    }
}
