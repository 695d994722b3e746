/*
 * Serves criteria queries from aggregated live data rather than the persistence layer. resultList
 * asks the aggregation service for the read collection name of the POJO class, fetches the DTOs
 * that match the criteria, and converts each DTO into a POJO. Construction fails for a POJO class
 * whose model has a DISTINCT aggregate. Paged results are not supported, and attribute
 * restrictions pass through unchanged.
 */
package com.calvitro.kernel.services.aggregation;

import com.calvitro.kernel.api.AggregateOperator;
import com.calvitro.kernel.api.LiveData;
import com.calvitro.kernel.api.LiveDataDTO;
import com.calvitro.kernel.api.Page;
import com.calvitro.kernel.api.Pageable;
import com.calvitro.kernel.api.PersistenceManager;
import com.calvitro.kernel.api.Restriction;
import com.calvitro.kernel.services.query.CriteriaQueryImpl;
import com.calvitro.kernel.typesystem.TypeSystem;
import com.calvitro.kernel.typesystem.model.ManagedObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LiveDataCriteriaQuery<POJO> extends CriteriaQueryImpl {

    private final LiveData liveData;
    private final DefaultAggregationService aggregationService;
    private final Class<POJO> pojoClass;

    public LiveDataCriteriaQuery(DefaultAggregationService defaultAggregationService, LiveData liveData, Class<POJO> pojoClass,
                    PersistenceManager persistenceManager, TypeSystem typeSystem, String tenant) {
        super(persistenceManager, typeSystem, null, null, null, tenant, false);
        this.aggregationService = defaultAggregationService;
        this.liveData = liveData;
        this.pojoClass = pojoClass;
        checkUnsupportedOperations(pojoClass);
    }

    /**
     * Checks every model whose POJO equals the given class and throws on the first DISTINCT
     * aggregate; a class with no model passes.
     */
    private void checkUnsupportedOperations(Class<POJO> _pojoClass) {
        Collection<AggregationModel> models = aggregationService.getAggregationModels();
        for (AggregationModel model : models) {
            if (model.getPojo().equals(_pojoClass)) {
                for (Aggregate aggregates : model.getAggregates()) {
                    if (aggregates.getOperator().equals(AggregateOperator.DISTINCT)) {
                        throw new UnsupportedOperationException("Operator DISTINCT in not supported");
                    }
                }
            }
        }

    }

    @Override
    public List<POJO> resultList() {
        // The read collection name is resolved again on each call instead of being stored with the
        // query.
        Collection<LiveDataDTO> dtos = liveData.getLiveData(aggregationService.getLiveDataNameForRead(pojoClass), getCriteria());
        List<POJO> pojos = new ArrayList<POJO>();
        for (LiveDataDTO liveDataDTO : dtos) {
            POJO pojo = aggregationService.toPojo(liveDataDTO, pojoClass);
            pojos.add(pojo);
        }

        return pojos;
    }


    @Override
    public Page resultList(Pageable pageRequest) {
        throw new UnsupportedOperationException("You cannot use this in LiveDataCriteriaQuery");
    }

    @Override
    protected Restriction parseAttributeRestriction(Restriction restriction, ManagedObjectType type)
    {
        // The restriction is returned as given, and the type argument is not used.
        return restriction;
    }
}
