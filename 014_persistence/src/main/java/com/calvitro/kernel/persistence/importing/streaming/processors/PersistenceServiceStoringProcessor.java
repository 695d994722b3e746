/*
 * Persists each batch of imported entity payloads by converting them into batch-update records and
 * passing them to the persistence service in a single batchUpdate call. transformToBatchUpdates
 * builds one EntityRecord per entity; CREATE records are also decorated and validated. open copies
 * the ignoreErrors flag from the import context, and that flag decides whether a failed update is
 * rethrown or only logged. process uses the injected services directly, so the setters must run
 * before it.
 */
package com.calvitro.kernel.persistence.importing.streaming.processors;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.persistence.BatchUpdateInput;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.importing.ImportEntityDecorator;
import com.calvitro.kernel.persistence.importing.ImportEntityValidator;
import com.calvitro.kernel.persistence.importing.streaming.BatchProcessor;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntityUtils;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This batch processor is responsible of persisting entities.
 * Insert also validates data and decorates it with system attributes.
 */
public class PersistenceServiceStoringProcessor implements BatchProcessor<Map<String, Object>>, StreamingProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(PersistenceServiceStoringProcessor.class);

    private PersistenceService persistenceService;

    private TenantContextService tenantContextService;

    private ImportEntityDecorator entityDecorator;

    private ImportEntityValidator entityValidator;

	/**
	 * Stays false until open receives a non-null context that enables it; when true, a failed
	 * batch is logged and the input is still returned.
	 */
	private boolean ignoreErrors;

    @Override
    public Iterable<ImportEntity<Map<String, Object>>> process(Iterable<ImportEntity<Map<String, Object>>> input) {
        // The records are built outside the try block, so a ValidationException raised by
        // entityValidator during the conversion propagates even when ignoreErrors is true.
        final List<BatchUpdateInput> records = transformToBatchUpdates(input);
        try {
            persistenceService.batchUpdate(records);
        } catch (ValidationException e) {
            // A ValidationException is rethrown unchanged so callers see it directly; any other
            // exception is wrapped in a ServiceException below.
            if (!ignoreErrors) {
                throw e;
            }
            ImportEntityUtils.dumpImportEntity(LOG, "Error during import {}", input);
        } catch (Exception e) {
            if (!ignoreErrors) {
                throw new ServiceException("Error in streaming import.", e);
            }
            ImportEntityUtils.dumpImportEntity(LOG, "Error during import {}", input);
        }
        // The same input is returned whether the update succeeded or its error was ignored, so
        // downstream processors get the same entities.
        return input;
    }

    @Override
    public Collection<ImportEntity<Map<String, Object>>> flush() {
        // Nothing is buffered between calls to process, so there is nothing to flush.
        return null;
    }

    private List<BatchUpdateInput> transformToBatchUpdates(Iterable<ImportEntity<Map<String, Object>>> input) {
        List<BatchUpdateInput> records = new ArrayList<>();
        for(ImportEntity<Map<String, Object>> importEntity : input) {
            EntityRecord entityRecord;
            // When the payload already holds an ID, the record is keyed by that value. A value
            // that is not a HybrisId fails the cast with a ClassCastException. Otherwise the
            // record is keyed by the current tenant and the entity's type code.
            if(importEntity.getPayload().containsKey(ManagedObject.ID.name())){
                entityRecord = new EntityRecord((HybrisId) importEntity.getPayload().get(ManagedObject.ID.name()), importEntity.getPayload());
            } else {
                entityRecord = new EntityRecord(tenantContextService.getCurrentTenant(), importEntity.getTypeCode(), importEntity.getPayload());
            }
            // Only CREATE records are decorated and validated. The decorated record replaces the
            // original, so validation checks the record that includes the added system attributes.
            if (importEntity.getOperation() == CrudEnum.CREATE) {
                entityRecord = entityDecorator.decorate(entityRecord);
                entityValidator.validate(entityRecord);
            }
            // Records keep the input's iteration order and carry each entity's own operation.
            records.add(new BatchUpdateInput(importEntity.getOperation(),entityRecord));
        }
        return records;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setTenantContextService(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    public void setEntityDecorator(ImportEntityDecorator entityDecorator) {
        this.entityDecorator = entityDecorator;
    }

    public void setEntityValidator(ImportEntityValidator entityValidator) {
        this.entityValidator = entityValidator;
    }

	@Override
	public void open(ImportContext importContext) {
		// With a null context, ignoreErrors keeps its previous value.
		if (null != importContext) {
			this.ignoreErrors = importContext.isIgnoreErrors();
		}		
	}

	@Override
	public void close(Throwable e) {
		
	}
}
