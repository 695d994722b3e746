package com.calvitro.kernel.api;

import java.io.Serializable;

/**
 * A hybris kernel enumeration value. It contains the type and the code of the enumeration.
 *
 */
public interface HybrisEnumValue extends Serializable {

    /**
     * Gets the type of the enumeration. For instance: "Genders", "Countries", etc.
     *
     * @return The type of the enumeration.
     */
    String getType();

    /**
     * Gets the code of this enumeration. It is made of two parts, separated with a colon. The first part is the type. The second part is the internal code of the
     * enumeration value. <br>
     * <br>
     * For example:
     * <ul>
     * <li>Genders:MALE</li>
     * <li>Genders:FEMALE</li>
     * <li>Genders:NOTSPECIFIED</li>
     * <li>Countries:CH</li>
     * <li>Countries:US</li>
     * <li>Employees:SENIOR</li>
     * </ul>
     *
     * @return The internal code of the enumeration value.
     */
    String getCode();

}
