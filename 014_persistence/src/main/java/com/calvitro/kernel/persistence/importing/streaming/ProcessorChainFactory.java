/*
 * Opens a processor chain set up by the given import context.
 */
package com.calvitro.kernel.persistence.importing.streaming;

public interface ProcessorChainFactory
{
	ProcessorChain openChain(ImportContext appContext);
}
