/*
 * Runs import records through an ordered list of processors, one record at a time, while batch
 * processors may hold records back and release them on flush. A caller opens the chain, which
 * opens every streaming processor with one import context, then feeds records through either
 * process overload, and finally closes it. Close flushes each batch processor in order, pushes
 * what it releases through the processors after it, and then closes the streaming processors in
 * reverse. Any failure while processing, opening or flushing closes the whole chain and is
 * rethrown, so a failed chain must be opened again before further use.
 */
package com.calvitro.kernel.persistence.importing.streaming.impl;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.api.HybrisId;
import com.calvitro.kernel.api.ManagedObject;
import com.calvitro.kernel.api.exceptions.ServiceException;
import com.calvitro.kernel.api.exceptions.ValidationException;
import com.calvitro.kernel.persistence.CrudEnum;
import com.calvitro.kernel.persistence.importing.ImportCacheSynchMode;
import com.calvitro.kernel.persistence.importing.streaming.BatchProcessor;
import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ImportEntity;
import com.calvitro.kernel.persistence.importing.streaming.Processor;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;
import com.calvitro.kernel.persistence.importing.streaming.SingleProcessor;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class DefaultProcessorChain implements ProcessorChain, StreamingProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultProcessorChain.class);

    private final List<Processor> chain;

    /**
     * Number of records handed to the map-based process method since the last open; it is
     * incremented before processing, so records that fail or that a processor drops are still
     * counted.
     */
    private long counter;
    /**
     * Read only by the default context that open builds for a null context; that context reads
     * these fields on each call, so setting them after open changes what processors see.
     */
    private ImportCacheSynchMode importCacheSynchMode;
    private boolean incremental;

    /**
     * Starts true, so process and flush reject calls until open succeeds.
     */
    private boolean closed = true;
    /**
     * Set only while close runs its flush, so a flush failure passing through handleException does
     * not start a second, recursive close.
     */
    private boolean closing;

    public DefaultProcessorChain(List<Processor> chain) {
        Preconditions.checkArgument(chain != null);
        Preconditions.checkArgument(!chain.isEmpty());

        this.chain = Collections.unmodifiableList(chain);
        counter = 0;
    }

    @Override
    public long getCount() {
        return counter;
    }

    @Override
    public void process(HybrisId id, String typeCode, Map<String, Object> values, CrudEnum operation) {
        try {
            // A non-null id goes under the ID key of a fresh copy of values, so the caller's map
            // is left unchanged.
            if (id != null) {
                final Map<String, Object> out = new HashMap<>(values);
                out.put(ManagedObject.ID.name(), id);
                process(out, typeCode, operation);
            } else {
                process(values, typeCode, operation);
            }
        } catch (Exception t) {
            handleException(t);
        }
    }

    @Override
    public void process(Map<String, Object> values, String typecode, CrudEnum operation) {
        // This check is outside the try, so a direct call on a closed chain fails with
        // IllegalArgumentException without closing anything.
        Preconditions.checkArgument(!closed, "Process was not started.");

        counter++;

        try {
            final ImportEntity<Map<String, Object>> entity = createEntity(values, typecode, operation);
            process(entity, chain.iterator());
        } catch (Exception t) {
            handleException(t);
        }
    }

    /**
     * Passes each processor's output to the next; a null output means the input was dropped or
     * buffered, and the remaining processors are skipped.
     */
    private void process(Object input, Iterator<Processor> iterator) {
        Object out = input;
        while (iterator.hasNext()) {
            out = process(out, iterator.next());
            if (out == null) {
                break;
            }
        }
    }

    private Object process(Object in, Processor processor) {
        Object input = in;
        // BatchProcessor is tested first, so a processor implementing both interfaces is treated
        // as a batch processor.
        if (processor instanceof BatchProcessor) {
            input = process((BatchProcessor) processor, input);
        } else if (processor instanceof SingleProcessor) {
            input = process((SingleProcessor) processor, input);
        } else {
            // this should never happen
            throw new IllegalArgumentException("Unknown processor type " + processor);
        }
        return input;
    }

    private Object process(SingleProcessor<?> processor, Object input) {
        // An Iterable input comes from a batch processor; each entity is processed alone and null
        // results are dropped. If a processor returns null for all three entities of a batch, null
        // is returned rather than an empty list, so the chain stops.
        if (input instanceof Iterable) {
            Iterable<ImportEntity<?>> collection = (Iterable<ImportEntity<?>>) input;
            Collection<ImportEntity<?>> out = new LinkedList<>();
            for (ImportEntity<?> entity: collection) {
                ImportEntity<?> element = ((SingleProcessor) processor).process(entity);
                if (element != null) {
                    out.add(element);
                }
            }
            return out.isEmpty() ? null : out;
        } else {
            return ((SingleProcessor)processor).process((ImportEntity<?>)input);
        }
    }

    private Iterable<?> process(BatchProcessor<?> processor, Object out) {
        if (out instanceof Iterable) {
            return ((BatchProcessor) processor).process((Iterable<ImportEntity<?>>) out);
        }
        // A single entity is wrapped in a one-element set, so batch processors always receive an
        // Iterable.
        return ((BatchProcessor) processor).process((Collections.singleton(out)));
    }

    private ImportEntity<Map<String, Object>> createEntity(final Map<String, Object> values, final String typecode,
        final CrudEnum operation) {
        // The entity keeps a reference to values, so a processor that changes the payload also
        // changes the map it was built from.
        return new ImportEntity<Map<String, Object>>() {
            @Override
            public Map<String, Object> getPayload() {
                return values;
            }

            @Override
            public String getTypeCode() {
                return typecode;
            }

            @Override
            public CrudEnum getOperation() {
                return operation;
            }
        };
    }

    @Override
    public void open(ImportContext importContext) {
        Preconditions.checkArgument(closed, "Process already started.");

        counter = 0;

        int opened = 0;
        try {
            // A null context is replaced by one with a random session id, errors not ignored, and
            // this chain's incremental and cache mode fields.
            final ImportContext ic = importContext != null ? importContext : new ImportContext() {
                private final String sessionId = UUID.randomUUID().toString();

                @Override
                public boolean isIncremental() {
                    return incremental;
                }

                @Override
                public ImportCacheSynchMode getImportCacheSynchMode() {
                    return importCacheSynchMode;
                }

                @Override
                public boolean isIgnoreErrors() {
                    return false;
                }

                @Override public String getSessionId() {
                    return sessionId;
                }
            };

            for (Processor processor : chain) {
                if (processor instanceof StreamingProcessor) {
                    ((StreamingProcessor) processor).open(ic);
                }
                // Counts every processor passed, streaming or not, so on failure it equals the
                // index of the processor that threw.
                opened++;
            }

            closed = false;
        } catch (Exception t) {
            // Walks back from index opened - 1, so only processors already opened are closed with
            // the error, in reverse. If the third processor throws, the second and then the first
            // are closed.
            ListIterator<Processor> openedIterator = chain.listIterator(opened);
            while (openedIterator.hasPrevious()) {
                final Processor processor = openedIterator.previous();
                if (processor instanceof StreamingProcessor) {
                    try {
                        ((StreamingProcessor) processor).close(t);
                    } catch (Throwable e) {
                        LOG.error("Error closing processor " + processor, e);
                    }
                }
            }
            // closed is still true here, so the close inside handleException only logs a warning
            // before the exception is rethrown.
            handleException(t);
        }
    }


    public Iterable<ImportEntity<Map<String, Object>>> flush() {
        Preconditions.checkArgument(!closed, "Process not started.");

        Iterable<ImportEntity<Map<String, Object>>> out = null;
        try {
            for (int i = 0; i < chain.size(); i++) {
                final Processor processor = chain.get(i);
                // Entities released by the previous batch processor enter at index i, passing
                // through this processor and every later one before this one is flushed. For [A
                // batch, B single, C batch], A's output goes through B and C, then C is flushed
                // and its output is returned.
                if (out != null) {
                    process(out, chain.listIterator(i));
                }
                if (processor instanceof BatchProcessor) {
                    out = ((BatchProcessor) processor).flush();
                }  else {
                    out = null;
                }
            }
        } catch (Exception t) {
            handleException(t);
        }
        return out;
    }

    /**
     * Closes the chain with the error unless close is already running, then rethrows
     * ValidationException unchanged and wraps anything else in ServiceException.
     */
    private void handleException(Exception t) {
        if (!closing) {
            close(t);
        }
        if (t instanceof ValidationException) {
            throw (ValidationException) t;
        }
        throw new ServiceException("Error in streaming import.", t);
    }

    @Override
    public void close(Throwable error) {
        // A repeated close only logs, so try-with-resources can close a chain that already failed.
        if (closed) {
            LOG.warn("Streaming import already closed");
            return;
        }

        RuntimeException flushError = null;
        closing = true;
        try {
            // Buffered batches are flushed before any processor closes; a flush failure is kept
            // and rethrown only after every processor has been closed.
            flush();
        } catch (RuntimeException e) {
            flushError = e;
        } finally {
            closing = false;
        }

        closed = true;

        if (error != null) {
            LOG.error("Closing streaming import on error " + error.getMessage());
        }

        // Each streaming processor gets the caller's error, or else the flush error; a failure in
        // one close is logged so the others still close.
        ListIterator<Processor> revIterator = chain.listIterator(chain.size());
        while (revIterator.hasPrevious()) {
            final Processor processor = revIterator.previous();
            if (processor instanceof StreamingProcessor) {
                try {
                    ((StreamingProcessor)processor).close(error != null ? error : flushError);
                } catch (Throwable t) {
                    LOG.error("Error closing processor " + processor, t);
                }
            }
        }
        if (flushError != null) {
            throw flushError;
        }
    }

    public void setImportCacheSynchMode(ImportCacheSynchMode importCacheSynchMode) {
        this.importCacheSynchMode = importCacheSynchMode;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    @Override
    public void close() {
        close(null);
    }
}
