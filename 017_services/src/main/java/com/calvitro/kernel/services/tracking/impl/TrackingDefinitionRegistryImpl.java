/*
 * Merges the tracked attributes and tracked transitive attributes of every
 * TrackingDefinitionProvider into two set-valued multimaps keyed by type code, which the query
 * methods then read. The merge runs once, in init, reached either through create or the first time
 * Spring passes any bean through postProcessAfterInitialization. Providers must be set before that
 * happens. Identical entries from several providers collapse into one, because HashMultimap keeps
 * a set of values per key.
 */
package com.calvitro.kernel.services.tracking.impl;

import com.google.common.collect.HashMultimap;
import com.calvitro.kernel.services.tracking.TrackingDefinitionProvider;
import com.calvitro.kernel.services.tracking.TrackingDefinitionRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class TrackingDefinitionRegistryImpl implements TrackingDefinitionRegistry, BeanPostProcessor {

    private Collection<? extends TrackingDefinitionProvider> providers;

    private final HashMultimap<String, String> typeCodeWithTrackedAttributesNames = HashMultimap.create();

    private final HashMultimap<String, String> typeCodeWithTrackedTransAttrNames = HashMultimap.create();

    private boolean isInitialized = false;

    /**
     * Creates and initializes the TrackingDefinitionRegistry with the given {@link TrackingDefinitionProvider providers}.
     *
     * @param providers providers
     * @return the initialized registry
     */
    public static TrackingDefinitionRegistryImpl create(Collection<? extends TrackingDefinitionProvider> providers) {
        TrackingDefinitionRegistryImpl result = new TrackingDefinitionRegistryImpl();
        result.setProviders(providers);
        result.init();
        return result;

    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) {
        // Spring calls this for every bean in the context. The isInitialized guard in init limits
        // the merge to the first call, so providers added to the collection later are not picked
        // up.
        init();
        return bean;
    }

    public void init() {
        if (!isInitialized) {

            mergeAttributes(typeCodeWithTrackedAttributesNames);

            mergeTransitiveAttributes(typeCodeWithTrackedTransAttrNames);

            isInitialized = true;
        }
    }

    public void setProviders(Collection<? extends TrackingDefinitionProvider> providers) {
        this.providers = providers;
    }

    @Override
    public boolean isTypeTracked(String typeCode) {
        // Only the non-transitive map is checked. A type code that providers list only with
        // transitive attributes is therefore reported as untracked and is also absent from
        // getTrackedTypeCodes.
        return typeCodeWithTrackedAttributesNames.containsKey(typeCode);
    }

    @Override
    public Set<String> getTrackedTypeCodes() {
        return typeCodeWithTrackedAttributesNames.keySet();
    }

    @Override
    public Set<String> getTrackedAttributes(final String typeCode) {
        // The set returned is a live Guava view of the internal multimap, so changes a caller
        // makes write through into the registry.
        Set<String> result = typeCodeWithTrackedAttributesNames.get(typeCode);
        if (result == null) {
            return Collections.EMPTY_SET;
        }
        return result;
    }

    @Override
    public Set<String> getTrackedTransitiveAttributes(final String typeCode) {
        Set<String> result = typeCodeWithTrackedTransAttrNames.get(typeCode);
        if (result == null) {
            return Collections.EMPTY_SET;
        }
        return result;
    }


    private void mergeAttributes(final HashMultimap<String, String> result) {
        for (TrackingDefinitionProvider provider : providers) {
            for (String trackedTypeCode : provider.getTrackedTypeCodes()) {
                for (String trackedAttribute : provider.getTrackedAttributes(trackedTypeCode)) {
                    result.put(trackedTypeCode, trackedAttribute);
                }
            }
        }
    }


    /**
     * This follows the same walk as mergeAttributes but reads each provider's transitive
     * attributes. It only covers type codes that the provider reports as tracked, so transitive
     * attributes of an unlisted type are not merged.
     */
    private void mergeTransitiveAttributes(final HashMultimap<String, String> result) {
        for (TrackingDefinitionProvider provider : providers) {
            for (String trackedTypeCode : provider.getTrackedTypeCodes()) {
                for (String trackedAttribute : provider.getTrackedTransitiveAttributes(trackedTypeCode)) {

                    result.put(trackedTypeCode, trackedAttribute);
                }
            }
        }
    }

}
