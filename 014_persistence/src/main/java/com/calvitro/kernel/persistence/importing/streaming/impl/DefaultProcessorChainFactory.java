/*
 * Builds a chain through the subclass's createChain and opens it with the given context when it is
 * a StreamingProcessor; any other chain is returned unopened.
 */
package com.calvitro.kernel.persistence.importing.streaming.impl;

import com.calvitro.kernel.persistence.importing.streaming.ImportContext;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChain;
import com.calvitro.kernel.persistence.importing.streaming.ProcessorChainFactory;
import com.calvitro.kernel.persistence.importing.streaming.StreamingProcessor;

public abstract class DefaultProcessorChainFactory implements ProcessorChainFactory {

    @Override
    public ProcessorChain openChain(ImportContext importContext) {
        final ProcessorChain ret = createChain();
        if (ret instanceof StreamingProcessor) {
            ((StreamingProcessor) ret).open(importContext);
        }
        return ret;
    }

    /**
     * openChain opens whatever this returns, and DefaultProcessorChain.open rejects a chain that
     * is already started.
     */
    public abstract ProcessorChain createChain();
}
