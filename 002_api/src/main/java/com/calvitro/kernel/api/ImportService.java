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
     * @param forcedUpdateFlag
     *            permanently disable versioning
     * @param tenantData
     *            load data into one tenant
     * @return a {@link Long} value for the data loaded.
     */
    long loadJsonResource(Resource resource, boolean forcedUpdateFlag, boolean tenantData);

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
     * @param forcedUpdateFlag
     *            permanently disable versioning
     * @param tenantData
     *            load data into one tenant
     * @return a {@link Long} value for the data loaded.
     */
    long loadMcsvResource(Resource resource, boolean forcedUpdateFlag, boolean tenantData);
}
