/*
 * Keeps, for each live data collection and tenant, the timestamps and read collection index that
 * drive a synchronization run. Entries are cached in memory and backed by a persisted key-value
 * collection. The tenant always comes from the current tenant context, so calls must run inside
 * one. Each state change is written to the cache and persisted, then an
 * AggregationSynchronizationEvent is published. On that event this listener drops its cached
 * entry, and the next read loads it from storage again.
 */
package com.calvitro.kernel.services.aggregation;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.commons.tenant.TenantContextTemplate;
import com.calvitro.kernel.api.EventService;
import com.calvitro.kernel.api.KernelInitializedEvent;
import com.calvitro.kernel.api.LiveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

import org.jgroups.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Class responsible for synchronization of live data.
 * <p>
 * The {@link SynchronizationInfo} of each live data collection is cached per tenant and persisted in the
 * {@value #SYNCHRONIZATION_INFO_COLLECTION} collection. On an {@link AggregationSynchronizationEvent} the cached entry
 * is dropped, so it is read again from the database.
 * <p>
 * The flow is:
 * <ul>
 *     <li>start synchronization {@link #startSynchronization(String, boolean)}</li>
 *     <li>stop synchronization {@link #stopSynchronization(String)} or cancel it
 *     {@link #cancelSynchronization(String)}</li>
 * </ul>
 */
@ThreadSafe
public class LiveDataSynchronizer implements ApplicationListener<ApplicationEvent>
{
    protected static final String SYNCHRONIZATION_INFO_COLLECTION = "__synchronizationInfo";
    private static final Logger LOG = LoggerFactory.getLogger(LiveDataSynchronizer.class);
    /**
     * Milliseconds: added to the milestone in live mode, and slept for, plus 50, before
     * startSynchronization returns.
     */
    private long synchronizationDelay;

    private TenantContextService tenantContextService;
    private LiveData liveData;

    private EventService eventService;

    // Map < tenant, Map<liveDataName, SynchronizationInfo>>
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, SynchronizationInfo>> synchInfoMap = new ConcurrentHashMap<>();

    /**
     * Lock-free get-or-create: if two threads race, putIfAbsent lets one map win and the loser
     * adopts it, so all threads of a tenant share a single map.
     */
    private ConcurrentHashMap<String, SynchronizationInfo> getSynchInfoMap(final String tenant)
    {
        ConcurrentHashMap<String, SynchronizationInfo> map = synchInfoMap.get(tenant);
        if(map == null)
        {
            map = new ConcurrentHashMap<>();
            final ConcurrentHashMap<String, SynchronizationInfo> oldMap = synchInfoMap.putIfAbsent(tenant, map);
            if(oldMap != null)
            {
                map = oldMap;
            }
        }
        return map;
    }

    public void setSynchronizationInfo(final String liveDataName, final SynchronizationInfo synchronizationInfo)
    {
        // A null entry removes the cached entry, so the next getSynchronizationInfo reloads it
        // from storage.
        if(synchronizationInfo == null)
        {
            getSynchInfoMap(tenantContextService.getCurrentTenant()).remove(liveDataName);
        }
        else
        {
            getSynchInfoMap(tenantContextService.getCurrentTenant()).put(liveDataName, synchronizationInfo);
        }
    }

    public SynchronizationInfo getSynchronizationInfo(final String liveDataName)
    {
        final ConcurrentHashMap<String, SynchronizationInfo> tenantMap = getSynchInfoMap(tenantContextService.getCurrentTenant());
        SynchronizationInfo info = tenantMap.get(liveDataName);
        // On a cache miss, the persisted map is used if it exists; otherwise the info is all
        // zeros, meaning no synchronization and read collection 0. putIfAbsent keeps whichever
        // entry was stored first.
        if(info == null)
        {
            // not found in the cache - check db
            final Map<String, Object> map = liveData.getKeyValues(SYNCHRONIZATION_INFO_COLLECTION, liveDataName, null);
            if(map != null)
            {
                info = new SynchronizationInfo(liveDataName, map);
            }
            else
            {
                info = new SynchronizationInfo(liveDataName, 0L, 0L, 0);
            }
            final SynchronizationInfo oldInfo = tenantMap.putIfAbsent(liveDataName, info);
            if(oldInfo != null)
            {
                info = oldInfo;
            }
        }
        return info;
    }

    public SynchronizationInfo startSynchronization(final String liveDataName, final boolean live)
    {
        SynchronizationInfo synchInfo = getSynchronizationInfo(liveDataName);
        // clear job and archive data
        liveData.clearLiveData(synchInfo.getLiveDataNameForJob());
        liveData.clearLiveData(synchInfo.getCollectionNameForArchive());
        long now = System.currentTimeMillis();
        // Example: live mode, delay 2000, now 10000 gives milestone 12000; otherwise the milestone
        // is now.
        final long milestone = now + (live ? synchronizationDelay : 0);
        synchInfo = enableSynchronization(liveDataName, milestone);
        LOG.debug("Synchronization enabled for collection: {}. Current read collection: {}", liveDataName,
                        synchInfo.getLiveDataNameForRead());
        // in live mode wait until the milestone has passed
        if(live)
        {
            // Sleeps delay plus 50 ms, for example 2050 ms, so the milestone has passed before the
            // caller starts.
            Util.sleep(synchronizationDelay + 50);
        }
        return synchInfo;
    }


    /**
     * Enables the synchronization by setting the calculated time point(timestamp).
     *
     * @param liveDataName
     *           name of the live data collection
     * @param milestone
     *           calculated time point
     */
    private SynchronizationInfo enableSynchronization(final String liveDataName, final long milestone)
    {
        // Only the synch timestamp changes; the switch timestamp and read collection are carried
        // over.
        SynchronizationInfo synchInfo = getSynchronizationInfo(liveDataName);
        final SynchronizationInfo newSynchInfo = new SynchronizationInfo(liveDataName, milestone, synchInfo.getSwitchTimestamp(),
                        synchInfo.getReadCollection());
        // The order is cache first, then storage, then the event, whose handling drops the cached
        // entry again so readers fall back to the persisted copy.
        setSynchronizationInfo(liveDataName, newSynchInfo);
        liveData.setKeyValues(SYNCHRONIZATION_INFO_COLLECTION, liveDataName, newSynchInfo.asMap());
        eventService.publishEvent(new AggregationSynchronizationEvent(this, liveDataName, tenantContextService.getCurrentTenant()), true);
        return newSynchInfo;
    }

    public SynchronizationInfo stopSynchronization(final String liveDataName)
    {
        return stopSynchronization(liveDataName, true);
    }

    public SynchronizationInfo cancelSynchronization(final String liveDataName)
    {
        return stopSynchronization(liveDataName, false);
    }

    private SynchronizationInfo stopSynchronization(final String liveDataName, final boolean switchCollections)
    {
        final SynchronizationInfo synchInfo = getSynchronizationInfo(liveDataName);
        // Stop sets the synch timestamp to 0, the switch timestamp to now and flips the read
        // collection to the job's, for example 0 to 1. Cancel only clears the synch timestamp.
        final SynchronizationInfo newSynchInfo = switchCollections ? synchInfo.stoppedSynchronizationInfo()
                        : synchInfo.canceledSynchronizationInfo();
        setSynchronizationInfo(liveDataName, newSynchInfo);
        liveData.setKeyValues(SYNCHRONIZATION_INFO_COLLECTION, liveDataName, newSynchInfo.asMap());
        eventService.publishEvent(new AggregationSynchronizationEvent(this, liveDataName, tenantContextService.getCurrentTenant()), true);
        LOG.debug("Synchronization disabled for collection: {}. Current read collection: {}", liveDataName,
                        newSynchInfo.getLiveDataNameForRead());
        return newSynchInfo;
    }

    public void refresh()
    {
        // Affects only the current tenant's cache; other tenants keep their entries.
        getSynchInfoMap(tenantContextService.getCurrentTenant()).clear();
    }

    void reset()
    {
        refresh();
        // Also clears the persisted collection, so the next reads start from all-zero infos.
        liveData.clearLiveData(SYNCHRONIZATION_INFO_COLLECTION);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        if(event instanceof KernelInitializedEvent)
        {
            // Kernel start drops the cached entries of every tenant.
            synchInfoMap.clear();
        }
        if(event instanceof AggregationSynchronizationEvent)
        {
            final AggregationSynchronizationEvent aggregationSynchronisationEvent = (AggregationSynchronizationEvent)event;

            // The removal must run under the event's tenant, not the publishing thread's current
            // one, or the wrong tenant's map would be changed.
            tenantContextService.executeWithTenant(new TenantContextTemplate<Void>(aggregationSynchronisationEvent.getTenant()) {
                @Override
                public Void execute()
                {
                    setSynchronizationInfo(aggregationSynchronisationEvent.getLiveDataName(), null);
                    return null;
                }
            });
        }
    }

    @Required
    public void setTenantContextService(TenantContextService tenantContextService)
    {
        this.tenantContextService = tenantContextService;
    }

    @Required
    public void setLiveData(LiveData liveData)
    {
        this.liveData = liveData;
    }

    @Required
    public void setSynchronizationDelay(final long synchronizationDelay)
    {
        this.synchronizationDelay = synchronizationDelay;
    }

    @Required
    public void setEventService(final EventService eventService)
    {
        this.eventService = eventService;
    }
}
