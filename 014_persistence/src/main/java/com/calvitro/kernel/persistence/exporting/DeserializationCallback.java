package com.calvitro.kernel.persistence.exporting;

/**
 * Receives deserialized records one at a time. T is the record type.
 */
public interface DeserializationCallback<T>
{
	/**
	 * Called for each data record being deserialized from data supplied to service's deserialize
	 * methods.
	 */
	void handleDeserializedData(T data);
	
}
