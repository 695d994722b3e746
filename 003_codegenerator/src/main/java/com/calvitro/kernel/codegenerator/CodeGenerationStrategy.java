package com.calvitro.kernel.codegenerator;

import java.util.List;
import java.util.Map;

/**
 * This represents the strategy of how to generate code based on a context. It could be
 * implemented for different kinds of generators, like Velocity, etc.
 */
public interface CodeGenerationStrategy {

  /**
   * Applies templateName to each context map; CodeGenerator keeps only the package-info call's
   * result.
   */
  public List<String> generate(List<Map<String, Object>> contexts, String templateName);

}
