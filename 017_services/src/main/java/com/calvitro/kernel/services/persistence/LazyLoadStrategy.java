/*
 * Combines attribute selection and language selection into one strategy.
 */
package com.calvitro.kernel.services.persistence;

public interface LazyLoadStrategy extends LazyLoadAttributesStrategy, LazyLoadLocalesStrategy
{

}
