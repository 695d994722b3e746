package com.calvitro.kernel.api;

import org.springframework.core.io.Resource;

/**
 * Import service is responsible for importing configuration files such as mcsv and json. As part of the initialization of a kernel instance the given data directories are scanned
 * for resources matching the expected lookup patterns.
 *
 */
public interface ImportService {

    /**
     * Loads essential data.
     */
    void loadEssentialData();

    /**
     * Loads project data.
     */
    void loadProjectData();

    /**
     * Loads json data.
     *
     * @param resource
     *            spring resource
     * @return a {@link Long} value for the data loaded.
     */
    long loadJsonResource(Resource resource);

    /**
     * Loads json data.
     *
     * @param resource
     *            spring resource
     * @param incremental
     *            map the keys of the resource to new keys, so that its objects are added to the tenant's
     * @param ignoreErrors
     *            skip the records that fail and go on
     * @return a {@link Long} value for the data loaded.
     */
    long loadJsonResource(Resource resource, boolean incremental, boolean ignoreErrors);

    /**
     * Loads mcsv data.
     *
     * @param resource
     *            spring resource
     * @return a {@link Long} value for the data loaded.
     */
    long loadMcsvResource(Resource resource);

    /**
     * Loads mcsv data.
     *
     * @param resource
     *            spring resource
     * @param incremental
     *            map the keys of the resource to new keys, so that its objects are added to the tenant's
     * @param ignoreErrors
     *            skip the records that fail and go on
     * @return a {@link Long} value for the data loaded.
     */
    long loadMcsvResource(Resource resource, boolean incremental, boolean ignoreErrors);
}
