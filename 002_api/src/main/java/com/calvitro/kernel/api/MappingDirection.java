package com.calvitro.kernel.api;

/**
 * Says in which directions generated mappings are done.
 */
public enum MappingDirection
{
	/**
	 * Generate mapping from and to DTO.
	 */
	BOTH,

	/**
	 * Generate mapping from persistence to DTO.
	 */
	TO_DTO,

	/**
	 * Generate mapping from DTO to persistence.
	 */
	FROM_DTO,

	/**
	 * Don't do any mapping.
	 */
	NONE
}
