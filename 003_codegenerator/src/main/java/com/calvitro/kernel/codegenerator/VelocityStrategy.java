/*
 * Renders each context map through a Velocity template read from the classpath and writes the
 * output to a Java file under baseDir. The file's path is built from the context's "package" and
 * "className" entries. It returns the fully qualified names of the contexts whose evaluation
 * reported success.
 */
package com.calvitro.kernel.codegenerator;

import com.google.common.base.Charsets;
import com.calvitro.kernel.api.exceptions.SystemException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityStrategy implements CodeGenerationStrategy {

  private static final Logger LOG = LoggerFactory.getLogger(VelocityStrategy.class);

  /**
   * One engine instance is shared by every generate call on this strategy.
   */
  private final VelocityEngine velocityEngine = new VelocityEngine();

  private final File baseDir;

  public VelocityStrategy(final File baseDir) {

    this.baseDir = baseDir;
  }

  @Override
  public List<String> generate(final List<Map<String, Object>> contexts, final String template) {

    List<String> classNamesList = new ArrayList<>();
    for (Map<String, Object> context : contexts) {
      String aPackage = (String) context.get("package");
      String className = (String) context.get("className");

      File targetFile = createTargetFile(aPackage, className);

      try {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(targetFile), Charsets.UTF_8);
        // The template is reopened for each context because evaluating a context consumes the
        // reader.
        InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(template), Charsets.UTF_8);
        try {
          // When evaluate returns false, the name is left out of the result, but the target file
          // was already opened and so exists anyway.
          if (this.velocityEngine.evaluate(new VelocityContext(context), writer, template, reader)) {
            classNamesList.add(aPackage + "." + className);
          }
        } finally {
          // closeQuietly swallows close errors, so closing the reader cannot prevent the writer
          // from being closed.
          IOUtils.closeQuietly(reader);
          IOUtils.closeQuietly(writer);
        }
      } catch (IOException e) {
        // Wrapped as the unchecked SystemException, which stops the loop. Files written for
        // earlier contexts remain.
        throw new SystemException("Error while evaluating velocity macro " + template, e);
      }
    }
    return classNamesList;
  }

  private File createTargetFile(final String packageName, final String className) {

    // Dots become path separators, e.g. "a.b.pojo" maps to baseDir/a/b/pojo. The dot is escaped
    // because replaceAll takes a regex.
    File targetDir = new File(this.baseDir, packageName.replaceAll("\\.", "/"));
    if (!targetDir.exists() && !targetDir.mkdirs()) {
      throw new SystemException("Failed to create folder " + targetDir.getAbsolutePath());
    }

    // FileOutputStream truncates an existing file, so a rerun overwrites earlier output.
    return new File(targetDir, className + ".java");
  }

}
