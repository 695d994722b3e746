/*
 * Stores one status string per job name as a YJobData persistence record in the current tenant,
 * reading and writing through PersistenceService. Each public method runs its helper directly when
 * a tenant is already set, and otherwise wraps it in executeWithTenant with the metadata tenant,
 * so the helpers can use getCurrentTenant. Writing first looks the record up, then updates it when
 * found or creates it when not. A lookup that matches more than one record throws
 * IllegalStateException. Both services must be injected through the setters before either method
 * is called.
 */
package com.calvitro.kernel.scheduler.data.impl;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.RawRestrictions;
import com.calvitro.kernel.persistence.EntityRecord;
import com.calvitro.kernel.persistence.PersistenceService;
import com.calvitro.kernel.persistence.criteria.CriteriaQueryBuilder;
import com.calvitro.kernel.persistence.metadata.KernelMetadataUtil;
import com.calvitro.kernel.persistence.scheduler.YJobData;
import com.calvitro.kernel.scheduler.data.JobDataService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class DefaultJobDataService implements JobDataService {

    private PersistenceService persistenceService;
    private TenantContextService tenantContextService;

    @Override
    public String getStatus(final String jobName) {
        // Reuses the caller's tenant when one is set; a read made without tenant context goes to
        // the metadata tenant's records instead.
        if(tenantContextService.isCurrentTenantSet()) {
            return getStatusInternal(jobName);
        } else {
            return tenantContextService.executeWithTenant(
                    new TenantContextTemplate<String>(KernelMetadataUtil.getMetadataTenant(tenantContextService)) {
                        @Override
                        public String execute() throws Exception {
                            return getStatusInternal(jobName);
                        }
                    });
        }
    }

    @Override
    public void setStatus(final String jobName, final String status) {
        if (tenantContextService.isCurrentTenantSet()) {
            setStatusInternal(jobName, status);
        }
        else {
            tenantContextService
                            .executeWithTenant(new TenantContextTemplate<Void>(KernelMetadataUtil.getMetadataTenant(
                                            tenantContextService)) {
                                @Override
                                public Void execute() throws Exception {
                                    setStatusInternal(jobName, status);
                                    return null;
                                }
                            });
        }
    }

    /**
     * Returns null when no record exists for the job name, so callers cannot tell a missing job
     * from an empty status.
     */
    private String getStatusInternal(final String jobName) {
        EntityRecord entityRecord = findJobData(jobName);
        if (entityRecord != null) {
            return (String) entityRecord.getAttribute(YJobData.STATUS.name());
        }
        return null;
    }

    /**
     * Acts as an upsert. An existing record keeps its other attributes and only STATUS is
     * replaced. Otherwise a new record is created holding JOBNAME and STATUS.
     */
    private void setStatusInternal(final String jobName, final String status) {
        EntityRecord currentJobData  = findJobData(jobName);
        if (currentJobData != null) {
            updateJobData(currentJobData, Collections.<String, Object>singletonMap(YJobData.STATUS.name(), status));
        }
        else {
            createJobData(jobName, Collections.<String, Object>singletonMap(YJobData.STATUS.name(), status));
        }
    }

    /**
     * Searches YJobData in the current tenant for an exact JOBNAME match. Zero results give null,
     * one result gives that record, and two or more throw IllegalStateException naming the job and
     * the tenant.
     */
    private EntityRecord findJobData(final String jobName) {
        CriteriaQueryBuilder builder = new CriteriaQueryBuilder("YJobData", tenantContextService.getCurrentTenant())
                .where(RawRestrictions.eq(YJobData.JOBNAME.name(), jobName));
        List<EntityRecord> result = persistenceService.search(builder.getCriteria(), null, null, null);
        if(CollectionUtils.isEmpty(result)) {
            return null;
        }
        if(result.size() > 1) {
            throw new IllegalStateException("Too many job data records for " + jobName + ", tenant: " + tenantContextService.getCurrentTenant());
        }
        return result.get(0);
    }

    /**
     * JOBNAME is put first and otherValues afterwards, so a JOBNAME key in otherValues would
     * overwrite it; the only caller here passes just STATUS.
     */
    private void createJobData(final String jobName, final Map<String, Object> otherValues) {
        Map<String, Object> values = new HashMap<>();
        values.put(YJobData.JOBNAME.name(), jobName);
        values.putAll(otherValues);
        persistenceService.create(new EntityRecord(tenantContextService.getCurrentTenant(), "YJobData", values));
    }

    private void updateJobData(final EntityRecord oldRecord, final Map<String, Object> newValues) {
        // Copies the old values so that attributes missing from newValues are written back
        // unchanged, and newValues win where keys clash. The old record's getHybrisId is passed on
        // so the update is aimed at the record that was found.
        Map<String, Object> values = new HashMap<>(oldRecord.getValuesMap());
        values.putAll(newValues);
        persistenceService.update(new EntityRecord(tenantContextService.getCurrentTenant(), "YJobData", oldRecord.getHybrisId(), values));
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    public void setTenantContextService(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }
}
