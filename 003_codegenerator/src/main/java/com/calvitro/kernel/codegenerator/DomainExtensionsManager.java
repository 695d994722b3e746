/*
 * Finds domain XML files by resolving each pattern under schemaDirectory on the file system and,
 * when enabled, across the classpath. Each file found is wrapped as a DomainExtension named by the
 * type system reader. Matches from all patterns and both sources are gathered into one array
 * before wrapping.
 */
package com.calvitro.kernel.codegenerator;

import com.calvitro.kernel.typesystem.builder.ClassPathTypeSystemReader;
import com.calvitro.kernel.utils.DomainExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * This objects allows to find domain extensions, based on the passed domainXmlPatterns and the
 * given schema-directory and optional classpath.
 */
public class DomainExtensionsManager {
  private static final Logger LOG = LoggerFactory.getLogger(DomainExtensionsManager.class);
  private final String[] domainXmlPatterns;
  private final File schemaDirectory;
  private final boolean searchForDomainInClasspath;

  public DomainExtensionsManager(File schemaDirectory, boolean searchForDomainInClasspath, String... domainXmlPatterns) {
    this.schemaDirectory = schemaDirectory;
    this.domainXmlPatterns = domainXmlPatterns;
    this.searchForDomainInClasspath = searchForDomainInClasspath;
  }

  /**
   * One DomainExtension per file, so two files mapping to the same name give two entries. The
   * result is empty when no patterns were given or nothing matched.
   */
  public List<DomainExtension> findDomainExtensions(ClassPathTypeSystemReader typeSystemReader) {
    List<DomainExtension> domainExtensions = new ArrayList<>();

    Resource[] resources = findDomainResources();
    if (resources != null) {
      for (Resource resource : resources) {
        LOG.info("Found resource: " + resource.getDescription());
        String extName = typeSystemReader.getExtensionName(resource.getFilename());
        domainExtensions.add(new DomainExtension(extName, Collections.singletonList(resource)));
      }
    }
    return domainExtensions;
  }

  private Resource[] findDomainResources() {
    // Null rather than an empty array; the caller treats both the same.
    if (ArrayUtils.isEmpty(domainXmlPatterns)) {
      return null;
    }

    Resource[] domainResources = null;
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
    try {
      for (String domainXmlPattern : domainXmlPatterns) {
        Resource[] resourcesForPattern = resolver.getResources("file:" + getSchemaDirectory().getPath() + domainXmlPattern);
        if (!ArrayUtils.isEmpty(resourcesForPattern)) {
          // With a null first argument, addAll returns a copy of the second array, so the cast to
          // Resource[] holds.
          domainResources = (Resource[]) ArrayUtils.addAll(domainResources, resourcesForPattern);
        }
        if (searchForDomainInClasspath) {
          // "classpath*:" searches every classpath root. A file also reachable through
          // schemaDirectory is added again, as duplicates are not removed.
          Resource[] classpathResourcesForPattern = resolver.getResources("classpath*:" + domainXmlPattern);
          if (!ArrayUtils.isEmpty(classpathResourcesForPattern)) {
            domainResources = (Resource[]) ArrayUtils.addAll(domainResources, classpathResourcesForPattern);
          }
        }
      }
      // Still null when no pattern matched anything.
      return domainResources;
    } catch (IOException e) {
      // The checked IOException is wrapped so callers need not declare it.
      throw new RuntimeException("Could not retrieve domain resources", e);
    }
  }

  /**
   * @return the schemaDirectory
   */
  private File getSchemaDirectory() {
    return schemaDirectory;
  }

}
