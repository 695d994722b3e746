/*
 * Loads import data from resources into processor chains, choosing MCSV or JSON parsing by file
 * extension. The essential and project loads split their configured path into comma-separated
 * patterns, fetch every resource matching each one, and load each resource in its own chain from
 * processorChainFactory. Each load builds an import context with a fresh session id and the
 * configured cache mode, opens a chain with it, streams parsed records in, and closes it through
 * try-with-resources, which flushes what batch processors still hold.
 */
package com.calvitro.kernel.persistence.importing.streaming.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.calvitro.kernel.api.ImportService;
import com.calvitro.kernel.persistence.exporting.JsonSerializationService;
import com.calvitro.kernel.persistence.exporting.SerializationException;
import com.calvitro.kernel.persistence.importing.ImportCacheSynchMode;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChainFactory;
import com.calvitro.kernel.persistence.importing.streaming.ResourceDeserializer;
import com.calvitro.kernel.persistence.importing.streaming.callbacks.EntityCallback;
import com.calvitro.kernel.persistence.serialization.impl.DefaultMultiCsvSerializationService;
import com.calvitro.kernel.utils.ResourceFetcher;

import java.io.InputStreamReader;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

/**
 * This is the tailored implementation of <code>ImportService</code>, implemented with functionality to load
 * MCSV files as well as JSON one.
 */
public class StreamingImportService implements ImportService {
    private static final Logger LOG = LoggerFactory.getLogger(StreamingImportService.class);

    public static final String MCSV_FILE_EXTENSION = ".mcsv";
    public static final String JSON_FILE_EXTENSION = ".json";

    private String essentialDataPath;
    private String projectDataPath;
    /**
     * Every import context reads this field on each call instead of keeping its own copy.
     */
    private ImportCacheSynchMode cacheSynchMode;

    private ResourceFetcher fetcher;
    private ProcessorChainFactory processorChainFactory;
    private DefaultMultiCsvSerializationService multiCsvSerializationService;
    private JsonSerializationService jsonSerializationService;

    @Override
    public void loadEssentialData() {
        loadDataSetFromPath(essentialDataPath);
    }

    @Override
    public void loadProjectData() {
        loadDataSetFromPath(projectDataPath);
    }

    @Override
    public long loadJsonResource(Resource resource) {
        // A full, non-incremental load that does not ignore errors.
        return loadJsonResource(resource, false, false);
    }

    public long loadJsonResource(Resource resource, final boolean incremental, final boolean ignoreErrors) {
        final ImportContext ctx = new ImportContext() {
            private final String sessionId = UUID.randomUUID().toString();

            @Override
            public boolean isIncremental() {
                return incremental;
            }

            @Override
            public ImportCacheSynchMode getImportCacheSynchMode() {
                return cacheSynchMode;
            }

            @Override
            public boolean isIgnoreErrors() {
                return ignoreErrors;
            }

            @Override
            public String getSessionId() {
                return sessionId;
            }
        };

        // Closing the chain flushes buffered records; a flush failure thrown from close replaces
        // the normal return.
        try (ProcessorChain chain = processorChainFactory.openChain(ctx)) {
            try (InputStreamReader inputStream = new InputStreamReader(resource.getInputStream(), Charsets.UTF_8)) {
                final EntityCallback callback = new EntityCallback(chain);
                // Parse failures and exceptions the chain throws while the callback feeds it are
                // all wrapped in SerializationException; the chain has already closed itself on
                // its own failures, so the later close only logs a warning.
                jsonSerializationService.deserialize(callback, inputStream);
                LOG.info("Loaded json file " + resource);
            } catch (Exception ex) {
                throw new SerializationException("Unable to load resource " + resource, ex);
            }
            // getCount runs before the chain is closed, so it counts records handed to the chain,
            // including dropped ones, and says nothing about the final flush.
            return chain.getCount();
        }
    }

    @Override
    public long loadMcsvResource(Resource resource) {
        return loadMcsvResource(resource, false, false);
    }

    public long loadMcsvResource(Resource resource, final boolean incremental, final boolean ignoreErrors) {
        final ImportContext ctx = new ImportContext() {
            private final String sessionId = UUID.randomUUID().toString();

            @Override
            public boolean isIncremental() {
                return incremental;
            }

            @Override
            public ImportCacheSynchMode getImportCacheSynchMode() {
                return cacheSynchMode;
            }

            @Override
            public boolean isIgnoreErrors() {
                return ignoreErrors;
            }

            @Override
            public String getSessionId() {
                return sessionId;
            }
        };

        try (ProcessorChain chain = processorChainFactory.openChain(ctx)) {
            // The deserializer feeds the chain but does not close it; the enclosing try does.
            final ResourceDeserializer deserializer = new StreamingResourceDeserializer(chain,
                multiCsvSerializationService);
            // A read or parse failure is thrown as SerializationException.
            deserializer.deserialize(resource);
            LOG.info("Loaded csv file " + resource);
            return chain.getCount();
        }
    }


    private void loadDataSetFromPath(String dataPath) {
        // Splits on commas without trimming; an empty entry, such as the middle of "a,,b", is
        // skipped by loadDataSet.
        for (String path : Splitter.on(',').split(dataPath)) {
            loadDataSet(path);
        }
    }

    /**
     * Loads all resources matching the given pattern, choosing the loader by file extension.
     *
     * @param dataFilePattern A resource location
     */
    private void loadDataSet(String dataFilePattern) {
        if (StringUtils.isBlank(dataFilePattern)) {
            return;
        }
        LOG.info("Loading data from classpath resources: " + dataFilePattern);

        // Each resource has its own chain, so a failure stops the loop after the chains of earlier
        // resources were already flushed and closed.
        for (Resource resource : fetcher.fetchResources(dataFilePattern)) {
            // The extension match is case-sensitive, so a file ending in .MCSV is logged as
            // unsupported.
            if (resource.getFilename().endsWith(MCSV_FILE_EXTENSION)) {
                loadMcsvResource(resource);
            } else if (resource.getFilename().endsWith(JSON_FILE_EXTENSION)) {
                loadJsonResource(resource);
            } else {
                LOG.warn("Unsupported file format for classpath resource: " + resource );
            }
        }
    }

    @Required
    public void setEssentialDataPath(String essentialDataPath) {
        this.essentialDataPath = essentialDataPath;
    }

    @Required
    public void setProjectDataPath(String projectDataPath) {
        this.projectDataPath = projectDataPath;

    }

    @Required
    public void setFetcher(ResourceFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Required
    public void setProcessorChainFactory(ProcessorChainFactory processorChainFactory) {
        this.processorChainFactory = processorChainFactory;
    }

    public void setCacheSynchMode(ImportCacheSynchMode cacheSynchMode) {
        this.cacheSynchMode = cacheSynchMode;
    }

    @Required
    public void setMultiCsvSerializationService(DefaultMultiCsvSerializationService multiCsvSerializationService) {
        this.multiCsvSerializationService = multiCsvSerializationService;
    }

    @Required
    public void setJsonSerializationService(JsonSerializationService jsonSerializationService) {
        this.jsonSerializationService = jsonSerializationService;
    }
}
