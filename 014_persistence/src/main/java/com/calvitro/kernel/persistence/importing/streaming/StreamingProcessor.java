package com.calvitro.kernel.persistence.importing.streaming;

/**
 * Interface for components which are aware of the transitions between different streams
 * (different Type Codes for example).
 */
public interface StreamingProcessor
{
	/**
	 * Signal processor that new stream is about to arrive.
	 *
	 * @param appContext Import application configuration which could be used for app
	 *                   parameters during importing data stream
	 */
	void open(ImportContext appContext);

	/**
	 * Signal processor that close this stream.
	 *
	 * @param ex optional exception which stops stream processing
	 */
	void close(Throwable ex);

}
