/*
 * Runtime exception built from a message alone, so callers need not declare it.
 */
package com.calvitro.kernel.initapp.exceptions;

public class ImportResourceFailedException extends RuntimeException {

  private static final long serialVersionUID = -8341987450314446865L;

  public ImportResourceFailedException(String message) {
    super(message);
  }
}
