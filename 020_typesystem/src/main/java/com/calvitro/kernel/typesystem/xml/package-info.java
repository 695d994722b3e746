/**
 * Puts every JAXB-mapped class in this package into one XML namespace, with namespace-qualified
 * element names.
 */
@XmlSchema(namespace = "http://www.calvitro.com/schema/ondemand/domain", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calvitro.kernel.typesystem.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
