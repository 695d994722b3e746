/*
 * Serializable marker for entries of a Criteria array, implemented by Criteria itself and by
 * criteria expressions.
 */
package com.calvitro.kernel.api;

import java.io.Serializable;

public interface CriteriaArrayElement extends Serializable
{
}
