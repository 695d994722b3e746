/*
 * Routes each media operation to a storage strategy picked for the current tenant, and passes that
 * tenant id through as the strategy's first argument. Spring injects the strategies, tenant
 * context service and optional config provider, then afterPropertiesSet checks them. It fails with
 * no strategies, or with several and no provider, and supplies a default provider when there is
 * exactly one. Each operation resolves its strategy anew through getStrategy, so different tenants
 * can reach different stores.
 */
package com.calvitro.kernel.media;

import com.calvitro.commons.tenant.TenantContextService;
import com.calvitro.kernel.api.MediaStorage;
import com.calvitro.kernel.api.StoredMediaData;
import com.calvitro.kernel.media.storage.MediaStorageStrategy;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * Default implementation of {@link MediaStorage}
 * 
 */
public class DefaultMediaStorage implements MediaStorage,InitializingBean{

    private Collection<MediaStorageStrategy> strategies;

    private TenantContextService tenantContextService;

    /**
     * Optional; with exactly one strategy and no provider set, afterPropertiesSet fills this in.
     */
    private MediaStorageStrategyConfigProvider mediaStorageStrategyConfigProvider;
    @Required
    public void setStrategies(final Collection<MediaStorageStrategy> strategies){
        this.strategies=strategies;
    }

    @Required
    public void setTenantContextService(final TenantContextService tenantContextService){
        this.tenantContextService = tenantContextService;
    }

    public void setMediaStorageStrategyConfigProvider(final MediaStorageStrategyConfigProvider mediaStorageStrategyConfigProvider){
        this.mediaStorageStrategyConfigProvider = mediaStorageStrategyConfigProvider;
    }

    @Override
    public StoredMediaData storeMedia(final String mediaName, final Map<String, Object> metaData, final InputStream dataStream){
        // The current tenant is read twice per call: once inside getStrategy to choose the store,
        // and again here as the tenant argument.
        return getStrategy().storeMedia(tenantContextService.getCurrentTenant(),mediaName,metaData,dataStream);
    }

    @Override
    public Collection<StoredMediaData> findMediaByName(final String mediaName){
        return getStrategy().findMediaByName(tenantContextService.getCurrentTenant(), mediaName);
    }

    @Override
    public void deleteMedia(final String mediaId) {
        getStrategy().deleteMedia(tenantContextService.getCurrentTenant(), mediaId);
    }

    @Override
    public InputStream getMediaAsStream(final String mediaId){
        return getStrategy().getMediaAsStream(tenantContextService.getCurrentTenant(), mediaId);
    }

    @Override
    public Map<String, Object> getMediaMetaData(final String mediaId){
        return getStrategy().getMediaMetaData(tenantContextService.getCurrentTenant(), mediaId);
    }

    @Override
    public void clear(){
        getStrategy().clear(tenantContextService.getCurrentTenant());
    }

    @Override
    public void afterPropertiesSet() {
        if(strategies == null || strategies.isEmpty()){
            throw new IllegalStateException("At least one MediaStorageStrategy has to be provided in application context");
        }else if(strategies.size() > 1 && mediaStorageStrategyConfigProvider == null){
            throw new IllegalStateException("More than one MediaStorageStrategy provided - please provide also MediaStorageStrategyConfigProvider in application context");
         }else if(strategies.size() == 1 && mediaStorageStrategyConfigProvider == null){
            setMediaStorageStrategyConfigProvider(new MediaStorageStrategyConfigProvider() {
                @Override
                public MediaStorageStrategy getStrategyForTenant(String tenantId, Collection<MediaStorageStrategy> configuredStrategies) {
                    // Safe because at most one branch above allows this, and it only runs when
                    // exactly one strategy is configured.
                    return configuredStrategies.iterator().next();
                }
            });
        }
    }

    /**
     * Needs afterPropertiesSet to have run first, since that is what guarantees a provider is
     * present.
     */
    private MediaStorageStrategy getStrategy(){
        return mediaStorageStrategyConfigProvider.getStrategyForTenant(tenantContextService.getCurrentTenant(), strategies);
    }
}
