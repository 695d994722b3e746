/*
 * Decides which extensions to generate, finds their domain files, then runs the full CodeGenerator
 * or the POJO generator with a Velocity strategy that writes into generateDirectory. Both entry
 * points use the same steps. A null or empty extension list is replaced by the names of all domain
 * extensions found. Domain files are located by DomainExtensionsManager under schemaDirectory, and
 * on the classpath when enabled, using DOMAIN_XML_PATTERN. The type system is read from the found
 * files only. An IllegalArgumentException from reading or generating is logged and then rethrown.
 */
package com.calvitro.kernel.codegenerator;

import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;
import com.calvitro.kernel.utils.DomainExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a just a helper-class to integrate the CodeGenerator with the domain-extensions feature
 * for standalone applications.
 */
public class CodeGeneratorStandalone {
  private static final Logger logger = LoggerFactory.getLogger(CodeGeneratorStandalone.class);
  private static final String DOMAIN_XML_PATTERN = "/META-INF/*-domain.xml";

  private final ClassPathTypeSystemReader typeSystemReader;
  private final File generateDirectory;
  private final File schemaDirectory;
  /**
   * Null or empty both mean every domain extension found; an empty list passed in is filled in
   * place.
   */
  private final List<String> extensionsToGenerate;
  private final boolean searchForDomainInClasspath;
  private final boolean generateJpa;
  private final boolean jpaQuoteReservedWords;
  private final boolean jpaVersionedEntities;

  public CodeGeneratorStandalone(ClassPathTypeSystemReader typeSystemReader, File generateDirectory, File schemaDirectory,
      List<String> extensionsToGenerate, boolean searchForDomainInClasspath, boolean generateJpa,
      boolean jpaQuoteReservedWords, boolean jpaVersionedEntities) {
    this.typeSystemReader = typeSystemReader;
    this.generateDirectory = generateDirectory;
    this.schemaDirectory = schemaDirectory;
    this.extensionsToGenerate = extensionsToGenerate;
    this.searchForDomainInClasspath = searchForDomainInClasspath;
    this.generateJpa = generateJpa;
    this.jpaQuoteReservedWords = jpaQuoteReservedWords;
    this.jpaVersionedEntities = jpaVersionedEntities;
  }

  public CodeGeneratorStandalone(ClassPathTypeSystemReader typeSystemReader, File generateDirectory, File schemaDirectory,
      List<String> extensionsToGenerate, boolean searchForDomainInClasspath) {
    this(typeSystemReader, generateDirectory, schemaDirectory, extensionsToGenerate, searchForDomainInClasspath, false, false,
        false);
  }

  /**
   * Returns the names reported by the strategy for every generated file, in stage order.
   */
  public List<String> doExecute() {
    List<String> extensions = getExtensionsToGenerate();

    // A null list is replaced with a fresh one so the empty check below fills it.
    if (extensions == null) {
      logger.info("No extension was specified: reading all available extensions from classpath...");
      extensions = new ArrayList<>();
    }

    DomainExtensionsManager domainExtensionsManager = new DomainExtensionsManager(this.schemaDirectory,
        this.searchForDomainInClasspath, DOMAIN_XML_PATTERN);

    List<DomainExtension> domainExtensions = domainExtensionsManager.findDomainExtensions(this.typeSystemReader);

    // An empty, non-null list is the field's own list, so adding names here also changes the
    // caller's list.
    if (extensions.isEmpty()) {
      // if extensionsToGenerate not specified, add extensions from schemaDirectory
      logger.debug("extensionsToGenerate not specified, adding extensions from schemaDirectory");
      for (DomainExtension domainExtension : domainExtensions) {
        extensions.add(domainExtension.getName());
      }
    }

    List<String> classNamesList = new ArrayList<>();
    try {
      // The type system is built from the found domain extensions only, whatever names were
      // requested.
      CodeGenerator generator = new CodeGenerator(typeSystemReader.readTypeSystemFromClassPath(domainExtensions),
          new VelocityStrategy(getGenerateDirectory()), this.generateJpa, this.jpaQuoteReservedWords,
          this.jpaVersionedEntities);
      classNamesList = generator.generate(extensions);
      logger.info("Code generation completed.");
    } catch (IllegalArgumentException e) {
      logger.error("Code generation canceled: " + e.getMessage());
      throw e;
    }
    return classNamesList;
  }

  /**
   * Same discovery and defaulting as doExecute, but runs PojoCodeGenerator without any JPA
   * options.
   */
  public List<String> doExecutePojoGeneration() {
    List<String> extensions = getExtensionsToGenerate();
    if (extensions == null) {
      extensions = new ArrayList<>();
    }

    DomainExtensionsManager domainExtensionsManager = new DomainExtensionsManager(this.schemaDirectory,
        this.searchForDomainInClasspath, DOMAIN_XML_PATTERN);

    List<DomainExtension> domainExtensions =
        domainExtensionsManager.findDomainExtensions(this.typeSystemReader);

    if (extensions.isEmpty()) {
      // if extensionsToGenerate not specified, add extensions from schemaDirectory
      logger.debug("extensionsToGenerate not specified, adding extensions from schemaDirectory");
      for (DomainExtension domainExtension : domainExtensions) {
        extensions.add(domainExtension.getName());
      }
    }

    List<String> classNamesList = new ArrayList<>();
    try {
      // Uses the two-argument generator; the JPA flags of this instance are ignored here.
      PojoCodeGenerator generator =
          new PojoCodeGenerator(typeSystemReader.readTypeSystemFromClassPath(domainExtensions),
              new VelocityStrategy(getGenerateDirectory()));
      classNamesList = generator.generate(extensions);
      logger.info("POJO code generation completed.");
    } catch (IllegalArgumentException e) {
      logger.error("POJO code generation canceled: " + e.getMessage());
      throw e;
    }

    return classNamesList;
  }


  /**
   * @return the generateDirectory
   */
  private File getGenerateDirectory() {
    return generateDirectory;
  }

  /**
   * @return the extensions
   */
  private List<String> getExtensionsToGenerate() {
    return extensionsToGenerate;
  }

}
