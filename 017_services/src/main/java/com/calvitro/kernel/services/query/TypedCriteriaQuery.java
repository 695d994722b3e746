/*
 * Narrows where, and and or to TypedRestriction on the query's own managed type, and returns this
 * typed query so chained calls stay on the subclass. Each method casts its restriction and
 * delegates to the inherited method, which does the parsing and conversion.
 */
package com.calvitro.kernel.services.query;

import com.calvitro.commons.context.LocaleService;
import com.calvitro.kernel.api.CriteriaExpression;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.TypedRestriction;
import com.calvitro.kernel.persistence.conversion.ValueConverter;
import com.calvitro.kernel.typesystem.TypeSystem;

/**
 * Criteria query that can add TypedRestriction during construction of the query
 */
public class TypedCriteriaQuery<MANAGED extends ManagedObject> extends CriteriaQueryImpl<MANAGED> {

    /**
     * All arguments are passed unchanged; typeService is used as the type system.
     */
    public TypedCriteriaQuery(PersistenceManager persistenceManager, TypeSystem typeService, LocaleService localeService, ValueConverter converter, String typeCode, String tenant, boolean withSubtypes) {
        super(persistenceManager, typeService, localeService, converter, typeCode, tenant, withSubtypes);
    }

    @SuppressWarnings("unchecked")
    public TypedCriteriaQuery<MANAGED> where(TypedRestriction<MANAGED> restriction) {
        where((CriteriaExpression<?, ?>) restriction);
        // Returning this with its typed class keeps the TypedRestriction overloads available to
        // the next chained call.
        return this;
    }

    @SuppressWarnings("unchecked")
    public TypedCriteriaQuery<MANAGED> and(TypedRestriction<MANAGED> restriction) {
        and((CriteriaExpression<?, ?>) restriction);
        return this;
    }

    @SuppressWarnings("unchecked")
    public TypedCriteriaQuery<MANAGED> or(TypedRestriction<MANAGED> restriction) {
        or((CriteriaExpression<?, ?>) restriction);
        return this;
    }
}
