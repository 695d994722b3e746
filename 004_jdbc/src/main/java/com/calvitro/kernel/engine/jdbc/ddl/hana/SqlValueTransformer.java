/*
 * Turns a value into SQL text for a column, and checks whether it can.
 */
package com.calvitro.kernel.engine.jdbc.ddl.hana;

import org.apache.ddlutils.model.Column;

interface SqlValueTransformer
{

	String transform(Column columnDefinition, Object value);

	boolean isCompatibleWith(Column columnDefinition, Object value);

}
