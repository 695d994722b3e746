package com.calvitro.kernel.api;

/**
 * Serialization of generation of various sequence numbers.
 */
public interface SequenceService {

	/**
	 * Fetches next number for given sequence name and stores it in database.
	 *
	 * @param sequenceName name of sequence
	 * @return next generated number
	 *
	 * @throws java.lang.IllegalArgumentException sequence with given name does not exist in the database
	 */
	long getNextNumber(String sequenceName);
}
