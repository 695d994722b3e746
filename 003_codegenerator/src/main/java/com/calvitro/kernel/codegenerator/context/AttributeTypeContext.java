/*
 * Adds no members to AbstractAttributeContext; EntityAttributeContext lists these as value-type
 * attributes.
 */
package com.calvitro.kernel.codegenerator.context;

public class AttributeTypeContext extends AbstractAttributeContext
{
}
