package com.calvitro.kernel.persistence.importing.streaming;

import org.springframework.core.io.Resource;

/**
 * Interface for deserializing streaming data.
 */
public interface ResourceDeserializer
{
	/**
	 * Deserializing of stream to processor components
	 * @param resource Spring resource
	 */
	void deserialize(Resource resource);
}
