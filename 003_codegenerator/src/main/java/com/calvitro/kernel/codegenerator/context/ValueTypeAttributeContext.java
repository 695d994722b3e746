package com.calvitro.kernel.codegenerator.context;

/**
 * Adds nothing to AbstractAttributeContext; it is the element type of ValueTypeContext attributes.
 */
public class ValueTypeAttributeContext extends AbstractAttributeContext
{
}
