/*
 * Validates each domain resource of every extension against the domain.xsd schema on the
 * classpath. The schema is compiled once into a single Validator, which then runs over the
 * resources in extension order. The first invalid or unreadable resource ends the run with an
 * IllegalArgumentException that names the resource and the extension.
 */
package com.calvitro.kernel.typesystem;

import com.google.common.base.Preconditions;
import com.calvitro.kernel.utils.DomainExtension;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

public class SchemaValidator {

  private static final String DOMAIN_XSD = "domain.xsd";
  private static final String schemaLoadFailed = "Error while loading schema file " + DOMAIN_XSD + " for validation";

  public void validateExtensions(final Collection<DomainExtension> extensions) {
    ClassLoader classLoader = getClass().getClassLoader();
    // getClassLoader returns null for classes on the bootstrap loader, and in that case the schema
    // resource cannot be looked up.
    if ( classLoader == null) {
      throw new IllegalArgumentException(schemaLoadFailed);
    }

    Validator validator;
    try (InputStream domainXsdResource = classLoader.getResourceAsStream(DOMAIN_XSD)){
      // A missing domain.xsd gives a null stream. The NullPointerException thrown here is not one
      // of the caught types, so it propagates unwrapped.
      Preconditions.checkNotNull(domainXsdResource, "Domain schema was not loaded.");
      final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      final Source schemaSource = new StreamSource(domainXsdResource);
      final Schema schema = factory.newSchema(schemaSource);
      validator = schema.newValidator();
    } catch (SAXException | IOException e) {
      throw new IllegalArgumentException(schemaLoadFailed, e);
    }

    for (final DomainExtension extension : extensions) {
      for (final Resource domain : extension.getDomainResources()) {
        validate(validator, extension.getName(), domain);
      }
    }
  }

  /**
   * An IOException means the resource could not be opened or read, and a SAXException means its
   * content broke the schema. Each is wrapped with a different message.
   */
  private void validate(final Validator validator, final String extension, final Resource domain) {
    try (InputStream is = domain.getInputStream()){
      validator.validate(new StreamSource(is));
    } catch (IOException e) {
      throw new IllegalArgumentException("Could not retrieve domain definition " + domain + " for extension "
          + extension, e);
    } catch (SAXException e) {
      throw new IllegalArgumentException("Invalid domain definition " + domain + " in extension "
          + extension, e);
    }
  }


}
