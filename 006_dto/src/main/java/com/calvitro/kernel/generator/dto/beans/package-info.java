/**
 * Puts these beans' XML elements in one namespace, with child elements namespace-qualified.
 */
@XmlSchema(namespace = "http://www.calvitro.com/schema/onpremise/beans", elementFormDefault = XmlNsForm.QUALIFIED)
package com.calvitro.kernel.generator.dto.beans;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
