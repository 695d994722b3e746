package com.calvitro.kernel.persistence;

public interface SequenceProvider
{
	/**
	 * Interface fields are implicitly public static final, so this constant is shared.
	 */
	final String SEQ_SEPARATOR = "|";

	/**
	 * @param seqDomain
	 * @param fieldName
	 * @param increment
	 * @return the next number
	 */
	long getNextNumber(final String seqDomain, final String fieldName, final int increment);

	/**
	 * Get the provider name.
	 * 
	 * @return provider name.
	 */
	String getSequenceProviderName();

}
